// Stand-in for the customer's approval workflow: records each approval it is asked to start (state "processes").
package outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Outside;

public class ApprovalWorkflow implements Outside.Server {
    @Override
    public JSONObject handle(String api, JSONObject request, JSONObject state) {
        if (!"start".equals(api)) {
            throw new IllegalArgumentException("ApprovalWorkflow: unknown api " + api);
        }
        JSONArray processes = state.getJSONArray("processes");
        if (processes == null) {
            processes = new JSONArray();
            state.put("processes", processes);
        }
        String processId = "AP" + (processes.size() + 1);
        JSONObject process = new JSONObject(true);
        process.put("processId", processId);
        process.put("request", request);
        processes.add(process);
        JSONObject answer = new JSONObject(true);
        answer.put("processId", processId);
        return answer;
    }
}
