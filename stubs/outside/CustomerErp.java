// Stands in for the customer's ERP: it holds orders by bill number (state "orders") and keeps the status messages sent to it (state "messages").
package outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Outside;

public class CustomerErp implements Outside.Server {
    private static final String OK = "0000";

    @Override
    public JSONObject handle(String api, JSONObject request, JSONObject state) {
        JSONObject answer = new JSONObject();
        if ("GET.ORDER".equals(api)) {
            String billNo = request.getString("billNo");
            JSONObject orders = state.getJSONObject("orders");
            JSONObject order = orders == null ? null : orders.getJSONObject(billNo);
            if (order == null) {
                answer.put("code", "1004");
                answer.put("message", "order " + billNo + " not found");
            } else {
                answer.put("code", OK);
                answer.put("message", "success");
                answer.put("data", order.toJSONString());
            }
        } else if ("ORDER.STATUS".equals(api)) {
            JSONArray messages = state.getJSONArray("messages");
            if (messages == null) {
                messages = new JSONArray();
                state.put("messages", messages);
            }
            messages.add(request);
            answer.put("code", OK);
            answer.put("message", "success");
        } else {
            answer.put("code", "1001");
            answer.put("message", "unknown api " + api);
        }
        return answer;
    }
}
