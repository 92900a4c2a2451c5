// Host stand-in internals: value conversion between field types, and type defaults.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Values {
    public static Object dflt(String kind) {
        switch (kind) {
            case "text": return "";
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    /** The value as stored for a field of this kind (a reference: the record given, or its id). */
    public static Object convert(Prop p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.kind) {
            case "text": return text(v);
            case "long": return blank(v) ? null : toLong(v);
            case "int": return blank(v) ? null : (int) toLong(v);
            case "decimal": return blank(v) ? null : toDecimal(v);
            case "boolean": return toBool(v);
            case "date":
            case "datetime": return blank(v) ? null : toDate(v);
            case "ref":
                if (v instanceof DynamicObject) {
                    return v;
                }
                return blank(v) || toLong(v) == 0L ? null : toLong(v);
            default: throw new IllegalArgumentException(p.kind);
        }
    }

    private static boolean blank(Object v) {
        return v instanceof String && ((String) v).trim().isEmpty();
    }

    public static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return (Long) ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValueExact();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    public static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }
}
