/*
 * Copies data between platform DynamicObject entities, and between entities and plain beans by
 * reflection. Each path copies only names the target entity declares and recurses into entry
 * collections row by row; fieldName decides each bean field's entity name and convert turns an
 * entity value into the field's Java type.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.imc.bdm.common.dto.EntityField;

/**
 * 实体数据与对象之间的复制
 */
public class DynamicObjectUtil {

    /**
     * Reads an id-like value as long: a DynamicObject gives its primary key, checked again the
     * same way, a number is cut to long, null or blank text gives 0, and text such as 12.5 throws
     * NumberFormatException.
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            return getDynamicObjectLongValue(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public static boolean checkDynamicObjectHasField(DynamicObject data, String field) {
        return data.getDataEntityType().getProperties().containsKey(field);
    }

    public static void copyDynamicObject(DynamicObject src, DynamicObject dst) {
        copyDynamicObject(src, dst, true, true, false);
    }

    public static void copyDynamicObject(DynamicObject src, DynamicObject dst, boolean copyEntries) {
        copyDynamicObject(src, dst, copyEntries, true, false);
    }

    /** 复制同名字段；分录复制为新行；主键不复制；ignoreNull 时跳过空值 */
    public static void copyDynamicObject(DynamicObject src, DynamicObject dst, boolean copyEntries, boolean ignorePk,
                                         boolean ignoreNull) {
        for (IDataEntityProperty property : src.getDataEntityType().getProperties()) {
            String name = property.getName();
            // && binds tighter than ||, so a property is skipped when it is id and ignorePk is
            // set, or whenever dst has no property of that name.
            if ("id".equals(name) && ignorePk || !checkDynamicObjectHasField(dst, name)) {
                continue;
            }
            Object value = src.get(name);
            if (value instanceof DynamicObjectCollection) {
                if (copyEntries) {
                    // Source rows are appended to the existing destination rows, never replacing
                    // them, and nested rows are always copied without their ids whatever ignorePk
                    // says.
                    DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        copyDynamicObject(row, rows.addNew(), true, true, ignoreNull);
                    }
                }
            } else if (value != null || !ignoreNull) {
                dst.set(name, value);
            }
        }
    }

    /** 对象属性写入实体：字段名取 EntityField，缺省为属性名小写；列表写入同名分录；字段接受不了的值跳过 */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject target) {
        if (bean == null) {
            return target;
        }
        for (Field field : fields(bean.getClass())) {
            String name = fieldName(field);
            if (name.isEmpty() || !checkDynamicObjectHasField(target, name)) {
                continue;
            }
            Object value = read(field, bean);
            // Each element becomes a new row appended to the entry; existing rows stay, and a null
            // element still adds an empty row because the recursive call returns at once.
            if (value instanceof Collection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (Object item : (Collection<?>) value) {
                    bean2DynamicObject(item, rows.addNew());
                }
            } else if (value != null) {
                try {
                    target.set(name, value);
                } catch (IllegalArgumentException e) {
                    // 字段接受不了的值（名称写入引用、格式不对的日期）留给调用方自行取值、校验
                }
            }
        }
        return target;
    }

    /** 实体写回对象，与 bean2DynamicObject 相反 */
    public static <T> T dynamicObject2Bean(Class<T> clazz, DynamicObject data) {
        try {
            // Needs an accessible no-argument constructor; a failure there or in a field write
            // surfaces as IllegalStateException.
            T bean = clazz.newInstance();
            for (Field field : fields(clazz)) {
                String name = fieldName(field);
                if (name.isEmpty() || !checkDynamicObjectHasField(data, name)) {
                    continue;
                }
                Object value = data.get(name);
                if (value instanceof DynamicObjectCollection) {
                    // Entry data is only copied into List fields; a non-List field mapped to an
                    // entry is left unset.
                    if (List.class.isAssignableFrom(field.getType())) {
                        // The element class comes from the field's declared generic type, so a raw
                        // List field would fail the cast to ParameterizedType.
                        Class<?> itemClass = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                        List<Object> items = new ArrayList<>();
                        for (DynamicObject row : (DynamicObjectCollection) value) {
                            items.add(dynamicObject2Bean(itemClass, row));
                        }
                        field.set(bean, items);
                    }
                } else if (value != null) {
                    // A null from convert leaves the field at its default, which is how
                    // unsupported types are skipped.
                    Object converted = convert(value, field.getType());
                    if (converted != null) {
                        field.set(bean, converted);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reference values are reduced to their primary key first, then converted by target type; for
     * example text 12.7 becomes 12 for an int field, and empty text yields null for numbers.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value.toString();
        if (type == String.class) {
            return text;
        }
        if (type == BigDecimal.class) {
            return value instanceof BigDecimal ? value : text.isEmpty() ? null : new BigDecimal(text);
        }
        if (type == int.class || type == Integer.class) {
            return text.isEmpty() ? null : new BigDecimal(text).intValue();
        }
        if (type == long.class || type == Long.class) {
            return text.isEmpty() ? null : new BigDecimal(text).longValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only text 1 or true, in any case, counts as true; any other text gives false.
            return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        // Any other type is set only when the value is already an instance of it; otherwise null.
        return type.isInstance(value) || type == Date.class && value instanceof Date ? value : null;
    }

    private static String fieldName(Field field) {
        EntityField mapping = field.getAnnotation(EntityField.class);
        // The annotation value wins even when empty, which is how a field opts out; otherwise
        // invoiceType becomes invoicetype.
        return mapping != null ? mapping.value() : field.getName().toLowerCase();
    }

    private static Object read(Field field, Object bean) {
        try {
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects instance fields from the class up through its superclasses, subclass fields first,
     * and makes each accessible so private fields can be read and written.
     */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
