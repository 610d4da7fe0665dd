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

    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    /** value names a property or column of the same object (see sqlExpress). */
    private boolean expressValue;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** With isExpressValue, value names another property (or column) of the same object to compare with. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    /** A condition comparing a property with a column of the same row ("id" != "fmasterid"). */
    public static QFilter sqlExpress(String property, String cp, String expression) {
        return new QFilter(property, cp, expression, true);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filter of a condition "property op ?" (=, <>, !=, <, <=, >, >=, like, in), the ? taking the parameter. */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^\\s*([\\w.]+)\\s*(=|<>|!=|<=|>=|<|>|(?i:like)|(?i:in))\\s*\\(?\\s*\\?\\s*\\)?\\s*$").matcher(expression);
        if (!m.matches() || params == null || params.length != 1) {
            throw new IllegalArgumentException("not a condition of one parameter: " + expression);
        }
        return new QFilter(m.group(1), m.group(2), params[0]);
    }

    /** The filter from toSerializedString's text. */
    public static QFilter fromSerializedString(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized filter", e);
        }
    }

    /** The filter "property like pattern" (% any text, _ one character). */
    /** The property holds no value (a reference to nothing, as an empty reference equals 0). */
    public static QFilter notExists(String property) {
        return isNull(property);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter like(String property, String pattern) {
        return new QFilter(property, "like", pattern);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** A copy of the first filter with the second joined by or. */
    public static QFilter or(QFilter a, QFilter b) {
        return a.copy().or(b);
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

    /** Tests the filter on one entry row of o: paths into the entry are read from the row, the rest from o. */
    public boolean testEntryRow(DynamicObject o, DynamicObject row, String entry) {
        String prefix = entry.toLowerCase(Locale.ROOT) + ".";
        boolean r = property.toLowerCase(Locale.ROOT).startsWith(prefix)
                ? new QFilter(property.substring(prefix.length()), cp, value).testSelf(row) : testSelf(o);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).testEntryRow(o, row, entry);
            r = "and".equals(n[0]) ? r && other : r || other;
        }
        return r;
    }

    private boolean testSelf(DynamicObject o) {
        if ("1".equals(property) && value != null) {
            return "1".equals(String.valueOf(value));
        }
        Object v = read(o, property);
        Object value = this.value;
        if (expressValue) {
            String other = String.valueOf(this.value).trim();
            if (other.startsWith("(")) {
                // a sub-select: its first column's values, run on the host's database
                value = kd.bos.db.DB.query(kd.bos.db.DBRoute.basedata, other.substring(1, other.lastIndexOf(')')), rs -> {
                    List<Object> values = new ArrayList<>();
                    while (rs.next()) {
                        values.add(rs.getObject(1));
                    }
                    return values;
                });
            } else {
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = o.getDataEntityType().getProperty(other) == null
                        ? o.getDataEntityType().getPropertyByColumn(other) : null;
                value = read(o, p == null ? other : p.getName());
            }
        }
        if (v instanceof List && (cp.equals(">") || cp.equals(">=") || cp.equals("<") || cp.equals("<="))) {
            // an entry on the path: any of its rows (as a join gives each row)
            for (Object x : (List<?>) v) {
                int c = x == null ? 0 : compare(x, value);
                if (x != null && (cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0)) {
                    return true;
                }
            }
            return false;
        }
        switch (cp) {
            case "=":
                return equal(v, value);
            case "!=":
            case "<>":
                if (v instanceof List && !((List<?>) v).isEmpty()) {
                    // an entry on the path: any of its rows (as a join gives each row)
                    for (Object x : (List<?>) v) {
                        if (!equal(x, value)) {
                            return true;
                        }
                    }
                    return false;
                }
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
                if (v instanceof List) {
                    // an entry or multi-reference on the path: any of its rows
                    for (Object x : (List<?>) v) {
                        if (x != null && matchesLike(text(x), String.valueOf(value))) {
                            return true;
                        }
                    }
                    return false;
                }
                return v != null && matchesLike(text(v), String.valueOf(value));
            case "not like":
                return v == null || !matchesLike(text(v), String.valueOf(value));
            case "is null":
                if (v instanceof List) {
                    // an entry on the path: no rows (as a left join gives null) or a row without the value
                    for (Object x : (List<?>) v) {
                        if (x == null || "".equals(text(x).trim())) {
                            return true;
                        }
                    }
                    return ((List<?>) v).isEmpty();
                }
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

    private static boolean matchesLike(String s, String pattern) {
        // % any text, _ one character, every other character as itself (regex characters too)
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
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
        if (value instanceof int[]) {
            List<Object> l = new ArrayList<>();
            for (int x : (int[]) value) l.add(x);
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
        if (value instanceof QEmptyValue) {
            return v == null || (!(v instanceof List) && text(v).trim().isEmpty());
        }
        if (v instanceof List) {
            for (Object x : (List<?>) v) {
                if (equal(x, value)) {
                    return true;
                }
            }
            return false;
        }
        if (v == null && value instanceof Number && ((Number) value).longValue() == 0L) {
            // an empty reference is 0 in its column
            return true;
        }
        if (v == null || value == null) {
            return v == null && value == null || v == null && "".equals(value) || v != null && text(v).isEmpty();
        }
        return compare(v, value) == 0;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v instanceof ILocaleString) v = ((ILocaleString) v).getLocaleValue();
        if (v instanceof Character) v = v.toString();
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
        // a text value quoted, so a data set's filter reads it (DataSet.filter(qFilter.toString()))
        return property + " " + cp + " " + (value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : value) + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }

    /** The filter as text (Base64 of its serialized form), for a page cache. */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** A deep copy of the filter with its nested filters. */
    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    /** The whole filter as readable text, nested filters included. */
    public String toCurrentString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!"is null".equals(cp) && !"is not null".equals(cp)) {
            sb.append(' ').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(((QFilter) n[1]).toCurrentString()).append(')');
        }
        return sb.toString();
    }

    /** A new filter with each single condition (this one's own and every nested one) replaced by what the function makes of it. */
    public QFilter trans(java.util.function.UnaryOperator<QFilter> function) {
        QFilter self = new QFilter(property, cp, value, expressValue);
        QFilter result = function.apply(self);
        result = result == self ? self : result.copy();
        for (Object[] n : nests) {
            QFilter child = ((QFilter) n[1]).trans(function);
            result = "and".equals(n[0]) ? result.and(child) : result.or(child);
        }
        return result;
    }

    /** A filter joined to another with and / or. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;
    
        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }
    
        public String getOp() { return op; }
        public boolean isAnd() { return "and".equals(op); }
        public QFilter getFilter() { return filter; }
    }

    /** The filters joined to this one, in order (deep: also those joined to them). */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            list.add(new QFilterNest((String) n[0], f));
            if (deep) {
                list.addAll(f.getNests(true));
            }
        }
        return list;
    }

    /** Renames the property the filter tests. */
    public void __setProperty(String property) { this.property = property; }
}
