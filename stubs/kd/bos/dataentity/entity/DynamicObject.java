/*
 * Stand-in for the platform's data object: a schemaless map of properties that knows the name of its
 * entity. Dotted paths walk nested objects; a missing link reads as null (0 or false for primitives).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new DynamicObjectType(entityName);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The properties as they stand, by name. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * This stub accepts any property name and reads an unset one as null. The platform's
     * DynamicObject knows only the properties its type declares and fails on any other name.
     */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String path) {
        return toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        int dot = path.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? this : getDynamicObject(path.substring(0, dot));
        String name = path.substring(dot + 1);
        if (owner == null) {
            return new DynamicObjectCollection();
        }
        Object value = owner.values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection();
            owner.values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A Date, or a "yyyy-MM-dd" / "yyyy-MM-dd HH:mm:ss" string, as a Date; anything else null. */
    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        try {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            }
            if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
            }
        } catch (ParseException e) {
            return null;
        }
        return null;
    }

    /** A deep copy: nested objects and entry rows are copied too. */
    public DynamicObject copy() {
        return copy(type.getName());
    }

    /** A deep copy that belongs to the given entity. */
    public DynamicObject copy(String entityName) {
        DynamicObject copy = new DynamicObject(entityName);
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
