// Host stand-in internals: evaluates filters on stored records (paths through references and entries), order, top, select.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class Query {
    /** Stored records (not copies) matching all filters, ordered ("id desc, name"; default id), at most top (<0: all). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : Store.all(entity)) {
            if (test(d, filters)) {
                out.add(d);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] keys = orderBy.trim().split("\\s*,\\s*");
            out.sort((a, b) -> {
                for (String k : keys) {
                    String[] kp = k.split("\\s+");
                    int c = cmp(first(values(a, kp[0])), first(values(b, kp[0])));
                    if (c != 0) {
                        return kp.length > 1 && kp[1].equalsIgnoreCase("desc") ? -c : c;
                    }
                }
                return 0;
            });
        }
        return top >= 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    public static boolean test(DynamicObject d, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(d, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(DynamicObject d, QFilter f) {
        boolean r = false;
        for (Object v : values(d, f.property)) {
            if (match(v, f.cp.trim().toLowerCase(), f.value)) {
                r = true;
                break;
            }
        }
        for (Object[] j : f.joined) {
            r = "and".equals(j[0]) ? r && test(d, (QFilter) j[1]) : r || test(d, (QFilter) j[1]);
        }
        return r;
    }

    /** The values at a path: one per entry row passed; a reference at the end gives its id. */
    public static List<Object> values(DynamicObject d, String path) {
        List<Object> cur = new ArrayList<>(Collections.singletonList(d));
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    throw new IllegalArgumentException("no path " + path);
                }
                DynamicObject x = (DynamicObject) o;
                if (segs[i].equals("id") || x.getDataEntityType() == null) {
                    next.add(x.raw(segs[i]));
                    continue;
                }
                Prop p = x.getDataEntityType().prop(segs[i]);
                Object v = x.raw(segs[i]);
                if (p.kind.equals("entry")) {
                    if (v != null) {
                        next.addAll((DynamicObjectCollection) v);
                    }
                } else if (p.kind.equals("ref") && i < segs.length - 1) {
                    DynamicObject r = v == null ? null : Store.get(p.refEntity, (Long) v);
                    if (r != null) {
                        next.add(r);
                    }
                } else {
                    next.add(v == null ? Values.dflt(p.kind) : v);
                }
            }
            cur = next;
        }
        return cur;
    }

    private static Object first(List<Object> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    private static boolean match(Object v, String cp, Object val) {
        switch (cp) {
            case "=": return val == null ? isNull(v) : eq(v, val);
            case "!=":
            case "<>": return val == null ? !isNull(v) : !eq(v, val);
            case "<": return !isNull(v) && cmp(v, val) < 0;
            case "<=": return !isNull(v) && cmp(v, val) <= 0;
            case ">": return !isNull(v) && cmp(v, val) > 0;
            case ">=": return !isNull(v) && cmp(v, val) >= 0;
            case "in": return in(v, val);
            case "not in": return !in(v, val);
            case "like": return v != null && like(v, val);
            case "not like": return v == null || !like(v, val);
            case "is null": return isNull(v);
            case "is not null": return !isNull(v);
            default: throw new IllegalArgumentException("unknown filter operator " + cp);
        }
    }

    private static boolean isNull(Object v) {
        return v == null || (v instanceof String && ((String) v).isEmpty());
    }

    private static boolean in(Object v, Object val) {
        if (val == null) {
            return false;
        }
        Collection<?> c;
        if (val instanceof Collection) {
            c = (Collection<?>) val;
        } else if (val.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(val); i++) {
                l.add(Array.get(val, i));
            }
            c = l;
        } else {
            c = Collections.singleton(val);
        }
        for (Object o : c) {
            if (o != null && eq(v, o)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object v, Object val) {
        StringBuilder re = new StringBuilder();
        for (char ch : String.valueOf(val).toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return Values.text(v).matches("(?s)" + re);
    }

    private static boolean eq(Object v, Object val) {
        if (v instanceof String && val instanceof String && ((String) v).trim().isEmpty() && ((String) val).trim().isEmpty()) {
            return true;
        }
        return !isNull(v) && cmp(v, val) == 0;
    }

    /** Compares a field value with a filter value (or two field values), converting to the field's kind. */
    static int cmp(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Date) {
            return ((Date) a).compareTo(Values.toDate(b));
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, Values.toBool(b));
        }
        if (a instanceof Number || a instanceof BigDecimal) {
            try {
                return Values.toDecimal(a).compareTo(Values.toDecimal(b));
            } catch (NumberFormatException e) {
                return Values.text(a).compareTo(Values.text(b));
            }
        }
        return Values.text(a).compareTo(Values.text(b));
    }

    /** The top-level fields named in a select list ("a, b.c, items.x as y"), or null for all. */
    public static Set<String> fields(DynamicObject proto, String select) {
        if (select == null || select.trim().isEmpty() || select.trim().equals("*")) {
            return null;
        }
        Set<String> out = new HashSet<>();
        for (String f : select.split(",")) {
            String name = f.trim().split("\\s+")[0].split("\\.")[0];
            if (!name.isEmpty() && !name.equals("id")) {
                proto.getDataEntityType().prop(name);
                out.add(name);
            }
        }
        return out;
    }

    /** Flat rows: one per record, or one per row of the entry that a selected path passes through. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        List<String[]> cols = new ArrayList<>(); // {path, key}
        String entry = null;
        for (String f : select.split(",")) {
            String[] w = f.trim().split("\\s+(?i:as)\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            cols.add(new String[] {w[0], w.length > 1 ? w[1].trim() : w[0]});
            String head = w[0].split("\\.")[0];
            if (entry == null && w[0].contains(".") && Meta.type(entity).prop(head).kind.equals("entry")) {
                entry = head;
            }
        }
        for (DynamicObject d : find(entity, filters, orderBy, top)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : new ArrayList<>((DynamicObjectCollection) d.get(entry));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                DynamicObject flat = new DynamicObject(null);
                for (String[] c : cols) {
                    boolean inEntry = entry != null && c[0].startsWith(entry + ".");
                    List<Object> v = inEntry ? (row == null ? Collections.emptyList() : values(row, c[0].substring(entry.length() + 1)))
                            : values(d, c[0]);
                    flat.set(c[1], first(v));
                }
                out.add(flat);
            }
        }
        return out;
    }
}
