// Stand-in for the host platform (kd.bos): a query condition, evaluated on records in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/** Conditions joined by and/or are evaluated from left to right. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Only the always-true expression "1=1" is understood. */
    public static QFilter of(String expression, Object... params) {
        if (!"1=1".equals(expression.replace(" ", ""))) {
            throw new UnsupportedOperationException("Unsupported filter expression: " + expression);
        }
        return new QFilter(null, "1=1", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    /** Whether the record whose field values (by path) the function gives meets the condition. */
    public boolean test(Function<String, Object> values) {
        boolean result = property == null || compare(values.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        Object left = normalize(actual);
        switch (cp) {
            case "=":
                return same(left, value);
            case "!=":
                return !same(left, value);
            case "in":
                return values().stream().anyMatch(item -> same(left, item));
            case "not in":
                return values().stream().noneMatch(item -> same(left, item));
            default:
                Object right = normalize(value);
                if (left == null || right == null) {
                    return false;
                }
                @SuppressWarnings({"unchecked", "rawtypes"})
                int order = ((Comparable) left).compareTo(right);
                return "<=".equals(cp) ? order <= 0 : ">=".equals(cp) ? order >= 0 : "<".equals(cp) ? order < 0 : order > 0;
        }
    }

    private Collection<?> values() {
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
    }

    private static boolean same(Object left, Object right) {
        Object other = normalize(right);
        if (left instanceof BigDecimal && other instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) other) == 0;
        }
        return Objects.equals(left, other);
    }

    /** Records compare by primary key, numbers by value, booleans as "1" and "0", dates by time. */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property == null ? cp : property + " " + cp + " " + value);
        nests.forEach(nest -> text.append((Boolean) nest[0] ? " AND (" : " OR (").append(nest[1]).append(")"));
        return text.toString();
    }
}
