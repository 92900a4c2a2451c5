// Stand-in for the host platform's data record: values by declared field, typed getters, entries and references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Prop;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type; // null: a flat query row taking any key
    private final Map<String, Object> values = new LinkedHashMap<>();
    private long id;
    /** Fields loaded (plus fields set since) when loaded with a field list; null = all. */
    public Set<String> loaded;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return type == null && values.get("id") != null ? values.get("id") : id;
    }

    public Map<String, Object> values() {
        return values;
    }

    public void set(String name, Object value) {
        if (type == null) {
            values.put(name, value);
            return;
        }
        if ("id".equals(name)) {
            id = value == null ? 0L : Values.toLong(value);
            return;
        }
        Prop p = type.prop(name);
        if (loaded != null) {
            loaded.add(name);
        }
        if (p.kind.equals("entry")) {
            DynamicObjectCollection c = new DynamicObjectCollection(p.entryType);
            if (value != null) {
                c.addAll((DynamicObjectCollection) value);
            }
            values.put(name, c);
        } else {
            values.put(name, Values.convert(p, value));
        }
    }

    public Object get(String name) {
        if (type == null) {
            return values.get(name);
        }
        if ("id".equals(name)) {
            return id;
        }
        Prop p = type.prop(name);
        Object v = values.get(name);
        switch (p.kind) {
            case "entry":
                if (v == null) {
                    v = new DynamicObjectCollection(p.entryType);
                    values.put(name, v);
                }
                return v;
            case "ref":
                return v instanceof Long ? Store.ref(p.refEntity, (Long) v) : v;
            default:
                return v == null ? Values.dflt(p.kind) : v;
        }
    }

    /** The stored value (a reference as its id), without resolving. */
    public Object raw(String name) {
        if ("id".equals(name) && type != null) {
            return id;
        }
        Object v = values.get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public String getString(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : Values.text(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : Values.toLong(v);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : Values.toDecimal(v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && Values.toBool(v);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? null : Values.toDate(v);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }

    /** Deep copy; references kept by id; only the given top-level fields when fields is not null. */
    public DynamicObject copy(Set<String> fields) {
        DynamicObject c = new DynamicObject(type);
        c.id = id;
        c.loaded = fields == null ? null : new HashSet<>(fields);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (fields != null && !fields.contains(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((Prop) type.prop(e.getKey())).entryType);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(r.copy(null));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + "#" + id + values;
    }
}
