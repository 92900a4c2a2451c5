// Stand-in for the e-tax sign-in of a natural person: state {"<taxNo>": {"<account>": true|false}} says who is logged in.
package outside;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Outside;

public class SignIn implements Outside.Server {
    @Override
    public JSONObject handle(String api, JSONObject request, JSONObject state) {
        if (!"loginStatus".equals(api)) {
            throw new IllegalArgumentException("SignIn: unknown api " + api);
        }
        JSONObject accounts = state.getJSONObject(request.getString("taxNo"));
        String account = request.getString("account");
        boolean login = false;
        if (accounts != null) {
            if (account == null || account.trim().isEmpty()) {
                for (Map.Entry<String, Object> e : accounts.entrySet()) {
                    login |= Boolean.TRUE.equals(accounts.getBoolean(e.getKey()));
                }
            } else {
                login = Boolean.TRUE.equals(accounts.getBoolean(account));
            }
        }
        JSONObject response = new JSONObject();
        response.put("login", login);
        return response;
    }
}
