// Stand-in for the host platform's data loading service (in-memory store; loads return copies).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

/**
 * The FromCache variants read the in-memory store directly, with no cache, unlike the platform's
 * versions, which serve records from its cache.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Set<String> f = Query.fields(newDynamicObject(entity), fields);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : Query.find(entity, filters, orderBy, top)) {
            out.add(d.copy(f));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, -1);
    }

    /** Full records by pk, in the order given; missing pks are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = Store.get(type.getName(), Values.toLong(pk));
            if (d != null) {
                out.add(d.copy(null));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] r = load(entity, fields, filters, null, 1);
        return r.length == 0 ? null : r[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] r = load(new Object[] {pk}, Meta.type(entity));
        return r.length == 0 ? null : r[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        DynamicObject d = loadSingle(pk, entity);
        return d == null ? null : d.copy(Query.fields(d, fields));
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity, fields);
    }
}
