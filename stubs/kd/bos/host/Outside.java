// Host stand-in internals: how the application's own client code reaches an outside server. The setting named by
// urlSettingKey must read local:<class>; that class (a stand-in in stubs/outside/) answers from its own state.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

public class Outside {
    /** An outside server stand-in: answers from its state, kept in the data file under its simple class name. */
    public interface Server {
        JSONObject handle(String api, JSONObject request, JSONObject state);
    }

    public static JSONObject call(String urlSettingKey, String api, JSONObject request) {
        String url = Settings.get(urlSettingKey);
        if (url == null || !url.startsWith("local:")) {
            throw new IllegalStateException("setting " + urlSettingKey + " must be local:<class>, is " + url);
        }
        try {
            Class<?> cls = Class.forName(url.substring("local:".length()));
            Server server = (Server) cls.getDeclaredConstructor().newInstance();
            JSONObject state = Store.state(cls.getSimpleName());
            synchronized (state) {
                return server.handle(api, request, state);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
