// Host stand-in internals: the in-memory data store (records by entity and id), stand-in states, ids, transactions.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Store {
    private static final Map<String, TreeMap<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, JSONObject> STATES = new LinkedHashMap<>();
    private static long nextId = 1_000_001L;
    /** Per thread: undo entries {entity, id, previous copy or null} of the open transaction; null when none. */
    private static final ThreadLocal<Deque<Object[]>> UNDO = new ThreadLocal<>();

    public static synchronized void clear() {
        DATA.clear();
        STATES.clear();
        nextId = 1_000_001L;
    }

    /** The stand-in state kept under "$key" in the data file (created empty). */
    public static synchronized JSONObject state(String key) {
        return STATES.computeIfAbsent(key, k -> new JSONObject(true));
    }

    public static synchronized Map<String, JSONObject> states() {
        return STATES;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    static synchronized void seen(long id) {
        nextId = Math.max(nextId, id + 1);
    }

    public static synchronized Map<String, TreeMap<Long, DynamicObject>> data() {
        return DATA;
    }

    static synchronized TreeMap<Long, DynamicObject> table(String entity) {
        Meta.type(entity);
        return DATA.computeIfAbsent(entity, e -> new TreeMap<>());
    }

    /** Stored records of an entity, in id order (the stored objects themselves: do not hand them out). */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized DynamicObject get(String entity, long id) {
        return table(entity).get(id);
    }

    /** A referenced record (a copy) or null. */
    public static synchronized DynamicObject ref(String entity, long id) {
        DynamicObject d = table(entity).get(id);
        return d == null ? null : d.copy(null);
    }

    /** Inserts or updates; gives the record and its entry rows ids; a partly loaded record writes its loaded fields. */
    public static synchronized Object write(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if ((Long) obj.getPkValue() == 0L) {
            obj.set("id", newId());
        }
        giveRowIds(obj);
        long id = (Long) obj.getPkValue();
        DynamicObject old = table(entity).get(id);
        DynamicObject put = obj.copy(null);
        if (old != null && obj.loaded != null) {
            DynamicObject part = obj.copy(obj.loaded);
            put = old.copy(null);
            for (String f : obj.loaded) {
                put.values().put(f, part.values().get(f));
            }
        }
        put.loaded = null;
        log(entity, id, old);
        table(entity).put(id, put);
        return id;
    }

    private static void giveRowIds(DynamicObject obj) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if ((Long) row.getPkValue() == 0L) {
                        row.set("id", newId());
                    }
                    giveRowIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, long id) {
        DynamicObject old = table(entity).remove(id);
        if (old != null) {
            log(entity, id, old);
        }
        return old != null;
    }

    private static void log(String entity, long id, DynamicObject old) {
        Deque<Object[]> undo = UNDO.get();
        if (undo != null) {
            undo.push(new Object[] {entity, id, old});
        }
    }

    /** Opens a transaction on this thread; false when one is open already (the caller joins it). */
    public static boolean begin() {
        if (UNDO.get() != null) {
            return false;
        }
        UNDO.set(new ArrayDeque<>());
        return true;
    }

    /** Ends the outermost transaction, undoing its writes when rollback. */
    public static synchronized void end(boolean rollback) {
        Deque<Object[]> undo = UNDO.get();
        UNDO.remove();
        while (rollback && undo != null && !undo.isEmpty()) {
            Object[] u = undo.pop();
            if (u[2] == null) {
                table((String) u[0]).remove((Long) u[1]);
            } else {
                table((String) u[0]).put((Long) u[1], (DynamicObject) u[2]);
            }
        }
    }
}
