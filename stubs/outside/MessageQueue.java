// Stand-in for the message queue that takes invoices to issue: keeps every message it was given (state "messages").
package outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Outside;

public class MessageQueue implements Outside.Server {
    @Override
    public JSONObject handle(String api, JSONObject request, JSONObject state) {
        if (!"send".equals(api)) {
            throw new IllegalArgumentException("MessageQueue: unknown api " + api);
        }
        JSONArray messages = state.getJSONArray("messages");
        if (messages == null) {
            messages = new JSONArray();
            state.put("messages", messages);
        }
        String msgId = String.valueOf(messages.size() + 1);
        JSONObject message = new JSONObject(true);
        message.put("msgId", msgId);
        message.put("topic", request.getString("topic"));
        message.put("body", request.getJSONObject("body"));
        messages.add(message);
        JSONObject response = new JSONObject();
        response.put("msgId", msgId);
        return response;
    }
}
