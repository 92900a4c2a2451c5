// Stand-in for the host platform's service dispatcher: calls the class registered as service.<name> by method name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.host.Settings;

/**
 * Ignores the cloud and app arguments and finds the service only by its name in the settings,
 * whereas the platform dispatcher routes a call by cloud and app as well.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String cls = Settings.get("service." + service);
        if (cls == null) {
            throw new IllegalStateException("no service registered as service." + service);
        }
        try {
            Object target = Class.forName(cls).getDeclaredConstructor().newInstance();
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new IllegalStateException(cls + " has no method " + method + " with " + args.length + " arguments");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
