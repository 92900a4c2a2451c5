// Host stand-in internals: loads entity metadata from metadata/<entity>.json (classpath, else src/main/resources).
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;

public class Meta {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, e -> {
            String text = Settings.resource("metadata/" + e + ".json");
            if (text == null) {
                throw new IllegalArgumentException("no metadata for entity " + e);
            }
            MainEntityType t = new MainEntityType(e);
            fill(t, JSON.parseObject(text, Feature.OrderedField));
            return t;
        });
    }

    private static void fill(DynamicObjectType t, JSONObject fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            Object v = f.getValue();
            Prop p;
            if (v instanceof JSONObject) {
                DynamicObjectType entry = new DynamicObjectType(name);
                fill(entry, (JSONObject) v);
                p = new Prop(name, "entry", null, entry);
            } else {
                String kind = v.toString();
                if (kind.equals("decimal")) {
                    p = new DecimalProp(name);
                } else if (kind.equals("date") || kind.equals("datetime")) {
                    p = new DateTimeProp(name, kind);
                } else if (kind.startsWith("ref:")) {
                    p = new Prop(name, "ref", kind.substring(4), null);
                } else if (kind.matches("text|long|int|boolean")) {
                    p = new Prop(name, kind, null, null);
                } else {
                    throw new IllegalArgumentException("entity " + t.getName() + " field " + name + ": unknown type " + kind);
                }
            }
            t.getProperties().add(p);
        }
    }
}
