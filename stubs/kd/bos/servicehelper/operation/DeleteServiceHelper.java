// Stand-in for the host platform's delete service (by filter, or by entity type and pks).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject d : Query.find(entity, filters, null, -1)) {
            n += Store.delete(entity, (Long) d.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.delete(type.getName(), Values.toLong(pk)) ? 1 : 0;
        }
        return n;
    }
}
