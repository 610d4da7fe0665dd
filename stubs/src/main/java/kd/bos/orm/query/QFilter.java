// Stand-in for the platform: a filter condition on entity properties (dotted paths through references), evaluated in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when every non-null filter accepts the object. */
    public static boolean testAll(QFilter[] filters, DynamicObject o) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(o)) {
                return false;
            }
        }
        return true;
    }

    public boolean test(DynamicObject o) {
        boolean r = testSelf(o);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(o);
            r = "and".equals(n[0]) ? r && other : r || other;
        }
        return r;
    }

    private boolean testSelf(DynamicObject o) {
        if ("1".equals(property) && value != null) {
            return "1".equals(String.valueOf(value));
        }
        Object v = read(o, property);
        switch (cp) {
            case "=":
                return equal(v, value);
            case "!=":
            case "<>":
                return !equal(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            case "like":
            case "ftlike":
                return v != null && like(text(v), String.valueOf(value));
            case "not like":
                return v == null || !like(text(v), String.valueOf(value));
            case "is null":
                return v == null || "".equals(text(v).trim());
            case "is not null":
                return v != null && !"".equals(text(v).trim());
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    /** The value at a dotted path; a multi-reference or entry on the path gives the list of values. */
    private static Object read(DynamicObject o, String path) {
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        Object v = o.get(head);
        if (dot < 0 && v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(row.containsProperty("fbasedataid") ? row.getRefId("fbasedataid") : row.getPkValue());
            }
            return ids;
        }
        if (dot < 0) {
            return v;
        }
        String rest = path.substring(dot + 1);
        if (v instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                all.add(read(row, rest));
            }
            return all;
        }
        if (v instanceof DynamicObject) {
            return read((DynamicObject) v, rest);
        }
        return null;
    }

    private static String text(Object v) {
        if (v instanceof ILocaleString) return String.valueOf(((ILocaleString) v).getLocaleValue());
        if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        return String.valueOf(v);
    }

    private static boolean like(String s, String pattern) {
        String regex = pattern.replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", ".");
        return s.matches("(?s)" + regex);
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) return (Collection<?>) value;
        if (value instanceof Object[]) return Arrays.asList((Object[]) value);
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) l.add(x);
            return l;
        }
        return java.util.Collections.singletonList(value);
    }

    private static boolean in(Object v, Object value) {
        for (Object x : asCollection(value)) {
            if (equal(v, x)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object v, Object value) {
        if (v instanceof List) {
            for (Object x : (List<?>) v) {
                if (equal(x, value)) {
                    return true;
                }
            }
            return false;
        }
        if (v == null || value == null) {
            return v == null && value == null || v == null && "".equals(value) || v != null && text(v).isEmpty();
        }
        return compare(v, value) == 0;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v instanceof ILocaleString) v = ((ILocaleString) v).getLocaleValue();
        if (v instanceof Date) return new BigDecimal(((Date) v).getTime());
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof String && ((String) v).matches("\\s*-?\\d+(\\.\\d+)?\\s*")) return new BigDecimal(((String) v).trim());
        if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v))) {
            return "true".equalsIgnoreCase((String) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v;
    }

    /** Compares two values as numbers, dates or texts; nulls come first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            return ((Comparable) x).compareTo(y);
        }
        return String.valueOf(x).compareTo(String.valueOf(y));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
