// Stand-in for the host platform's save service (insert or update in the in-memory store; new records get ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = Store.write(objs[i]);
        }
        return ids;
    }

    public static Object[] update(DynamicObject[] objs) {
        return save(objs);
    }
}
