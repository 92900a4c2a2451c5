// Stand-in for the host platform's request context: the user and org come from the settings user.id / org.id.
package kd.bos.context;

import kd.bos.host.Settings;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return Settings.get("user.id");
    }

    public long getOrgId() {
        return Long.parseLong(Settings.get("org.id"));
    }
}
