// Stand-in for the scan-link (mini-program) service: makes a link for the bills it is given and keeps it (state "links").
package outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Outside;
import kd.bos.host.Settings;

public class ScanLinkService implements Outside.Server {
    @Override
    public JSONObject handle(String api, JSONObject request, JSONObject state) {
        if (!"link".equals(api)) {
            throw new IllegalArgumentException("ScanLinkService: unknown api " + api);
        }
        JSONArray bills = request.getJSONArray("bills");
        JSONObject answer = new JSONObject(true);
        if (bills == null || bills.isEmpty()) {
            answer.put("msg", "no bills");
            return answer;
        }
        JSONArray links = state.getJSONArray("links");
        if (links == null) {
            links = new JSONArray();
            state.put("links", links);
        }
        String token = String.format("%06d", links.size() + 1);
        JSONObject link = new JSONObject(true);
        link.put("token", token);
        link.put("bills", bills);
        links.add(link);
        answer.put("url_link", Settings.get("scanlink.base") + "?t=" + token);
        answer.put("token", token);
        answer.put("count", bills.size());
        return answer;
    }
}
