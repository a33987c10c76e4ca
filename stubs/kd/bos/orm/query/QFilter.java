/*
 * Stand-in for the platform's query filter, evaluated in memory against data objects. Values compare
 * after normalising: a nested object by its id, Boolean as "1"/"0", Character as a string, whole numbers
 * as long, dates (and date strings) by time; a number and a string compare by their text. A path
 * through an entry collection matches when any row matches; and-parts through the same entry collection
 * must match one and the same row of it.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether the row matches this filter, its and-parts and, failing that, any of its or-parts. */
    public boolean test(DynamicObject row) {
        List<QFilter> joined = new ArrayList<>();
        List<QFilter> apart = new ArrayList<>();
        joined.add(this);
        ands.forEach(filter -> split(filter, joined, apart));
        boolean own = matchAll(row, joined) && apart.stream().allMatch(filter -> filter.test(row));
        return own || ors.stream().anyMatch(filter -> filter.test(row));
    }

    /** Whether the row matches every filter of the array. */
    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters == null) {
            return true;
        }
        List<QFilter> joined = new ArrayList<>();
        List<QFilter> apart = new ArrayList<>();
        Arrays.stream(filters).filter(Objects::nonNull).forEach(filter -> split(filter, joined, apart));
        return matchAll(row, joined) && apart.stream().allMatch(filter -> filter.test(row));
    }

    /** A filter without or-parts joins its and-parts to the conditions around it; one with them is tested apart. */
    private static void split(QFilter filter, List<QFilter> joined, List<QFilter> apart) {
        if (!filter.ors.isEmpty()) {
            apart.add(filter);
            return;
        }
        joined.add(filter);
        filter.ands.forEach(and -> split(and, joined, apart));
    }

    private static boolean matchAll(DynamicObject row, List<QFilter> filters) {
        List<Map.Entry<String, QFilter>> conditions = new ArrayList<>();
        filters.forEach(filter -> conditions.add(new SimpleEntry<>(filter.property, filter)));
        return matchConditions(row, conditions);
    }

    /**
     * Whether every condition (a path from the current object and its filter) holds. Conditions whose paths run
     * through the same entry collection hold on one and the same row of it, as a join of the entry table does.
     */
    private static boolean matchConditions(Object current, List<Map.Entry<String, QFilter>> conditions) {
        DynamicObject row = current instanceof DynamicObject ? (DynamicObject) current : null;
        Map<String, List<Map.Entry<String, QFilter>>> byField = new LinkedHashMap<>();
        for (Map.Entry<String, QFilter> condition : conditions) {
            String path = condition.getKey();
            int dot = path.indexOf('.');
            if (row == null || dot < 0 || row.getValues().containsKey(path)) {
                if (leafValues(row, path).stream().noneMatch(condition.getValue()::compare)) {
                    return false;
                }
            } else {
                byField.computeIfAbsent(path.substring(0, dot), field -> new ArrayList<>())
                    .add(new SimpleEntry<>(path.substring(dot + 1), condition.getValue()));
            }
        }
        for (Map.Entry<String, List<Map.Entry<String, QFilter>>> field : byField.entrySet()) {
            Object child = row.get(field.getKey());
            boolean holds = child instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) child).stream().anyMatch(entry -> matchConditions(entry, field.getValue()))
                : matchConditions(child, field.getValue());
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    private static List<Object> leafValues(DynamicObject row, String path) {
        List<Object> found = new ArrayList<>();
        Object value = row == null ? null : row.get(path);
        if (value instanceof DynamicObjectCollection) {
            found.addAll((DynamicObjectCollection) value);
        } else {
            found.add(value);
        }
        return found;
    }

    private boolean compare(Object fieldValue) {
        Object left = normalise(fieldValue);
        Object right = normalise(value);
        if (cp.matches("[<>]=?")) {
            return left != null && right != null && order(left, right, cp);
        }
        switch (cp) {
            case "=":
                return same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case "in":
                return candidates().stream().anyMatch(candidate -> same(left, candidate));
            case "not in":
                return candidates().stream().noneMatch(candidate -> same(left, candidate));
            // Operators the platform supports but this stub does not, like among them, throw here
            // on the first row tested rather than when the filter is built.
            default:
                throw new IllegalArgumentException("unknown comparison: " + cp);
        }
    }

    private List<Object> candidates() {
        List<Object> result = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(item -> result.add(normalise(item)));
        } else if (value instanceof Object[]) {
            Arrays.stream((Object[]) value).forEach(item -> result.add(normalise(item)));
        } else if (value instanceof long[]) {
            Arrays.stream((long[]) value).forEach(item -> result.add(item));
        } else {
            result.add(normalise(value));
        }
        return result;
    }

    private static Object normalise(Object value) {
        if (value instanceof DynamicObject) {
            return normalise(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            return number.scale() <= 0 ? (Object) number.longValue() : number;
        }
        if (value instanceof Number && !(value instanceof Double) && !(value instanceof Float)) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            Date date = DynamicObject.toDate(value);
            return date == null ? value : (Object) date.getTime();
        }
        return value;
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return left.equals(right) || left.toString().equals(right.toString());
    }

    private static boolean order(Object left, Object right, String cp) {
        int order;
        try {
            order = new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        } catch (NumberFormatException notNumbers) {
            order = left.toString().compareTo(right.toString());
        }
        switch (cp) {
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            default:
                throw new IllegalArgumentException("unknown comparison: " + cp);
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands)
            + (ors.isEmpty() ? "" : " or " + ors);
    }
}
