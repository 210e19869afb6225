// Stand-in for the host platform's API: a condition on the rows of an entity, tested in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String compareType;
    private final Object value;
    private final List<Map.Entry<String, QFilter>> nests = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        this.nests.add(Map.entry("and", filter));
        return this;
    }

    public QFilter and(String property, String compareType, Object value) {
        return this.and(new QFilter(property, compareType, value));
    }

    public QFilter or(QFilter filter) {
        this.nests.add(Map.entry("or", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Tests a row; the nested filters join in the order they were added. A path through an entry
     * matches when any of its rows matches.
     */
    public boolean test(DynamicObject row) {
        List<Object> values = new ArrayList<>();
        collect(row, this.property, values);
        boolean result = values.stream().anyMatch(this::matches);
        for (Map.Entry<String, QFilter> nest : this.nests) {
            boolean next = nest.getValue().test(row);
            result = "and".equals(nest.getKey()) ? result && next : result || next;
        }
        return result;
    }

    private static void collect(Object node, String path, List<Object> values) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject entryRow : (DynamicObjectCollection) node) {
                collect(entryRow, path, values);
            }
        } else if (path.isEmpty()) {
            values.add(node);
        } else if (node instanceof DynamicObject) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            collect(((DynamicObject) node).get(head), dot < 0 ? "" : path.substring(dot + 1), values);
        } else {
            values.add(null);
        }
    }

    private boolean matches(Object rowValue) {
        // Only these eight compare types are tested in this stub, and any other type throws,
        // whereas the platform's filter also accepts types such as "like" and "is null".
        switch (this.compareType) {
            case "=":
                return compareValues(rowValue, this.value) == 0;
            case "!=":
                return compareValues(rowValue, this.value) != 0;
            case ">":
                return compareValues(rowValue, this.value) > 0;
            case ">=":
                return compareValues(rowValue, this.value) >= 0;
            case "<":
                return compareValues(rowValue, this.value) < 0;
            case "<=":
                return compareValues(rowValue, this.value) <= 0;
            case "in":
                return this.listValues().stream().anyMatch(it -> compareValues(rowValue, it) == 0);
            case "not in":
                return this.listValues().stream().noneMatch(it -> compareValues(rowValue, it) == 0);
            default:
                throw new IllegalArgumentException("Unsupported compare type: " + this.compareType);
        }
    }

    private Collection<?> listValues() {
        return this.value instanceof Object[] ? Arrays.asList((Object[]) this.value) : (Collection<?>) this.value;
    }

    /**
     * Compares two values: a reference by its id, a flag as "1" or "0", numbers by value whatever
     * their type, and an empty value as 0 beside a number.
     */
    public static int compareValues(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null && b instanceof BigDecimal) {
            a = BigDecimal.ZERO;
        }
        if (b == null && a instanceof BigDecimal) {
            b = BigDecimal.ZERO;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }
}
