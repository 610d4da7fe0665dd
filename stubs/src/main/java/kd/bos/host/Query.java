// Stand-in for the platform: the query side of the ORM; selects dotted property paths ("org.id", "entryentity.ctrlstrategy", "*", "dateentry.*", a count "count(distinct f) n") of the objects that pass the filters, one row per entry row when an entry (or a multi-reference) is selected.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The selected columns (alias -> path) of a select list. */
    static Map<String, String> columns(DynamicObjectType t, String select) {
        Map<String, String> cols = new LinkedHashMap<>();
        // no select list: every field, a reference also as "<name>.id"
        boolean all = select == null || select.trim().isEmpty();
        if (all) {
            select = "*";
        }
        for (String part : select.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            java.util.regex.Matcher expression = EXPRESSION.matcher(s);
            if (expression.matches()) {
                // a text constant or a case expression, with its alias
                cols.put(expression.group(2), expression.group(1));
                continue;
            }
            java.util.regex.Matcher count = COUNT.matcher(s);
            if (count.matches()) {
                cols.put(count.group(3), count.group(1));
                continue;
            }
            String[] w = s.split("\\s+");
            String path = w[0];
            String alias = w.length == 3 && "as".equalsIgnoreCase(w[1]) ? w[2] : w.length == 2 ? w[1] : path;
            if ("*".equals(path)) {
                for (DynamicProperty p : t.getProperties()) {
                    if (p.getKind() != DynamicProperty.Kind.ENTRY && p.getKind() != DynamicProperty.Kind.MULTIREF) {
                        cols.put(p.getName(), p.getName());
                    }
                    if (all && p.getKind() == DynamicProperty.Kind.REF) {
                        cols.put(p.getName() + ".id", p.getName() + ".id");
                    }
                }
            } else if (path.endsWith(".*")) {
                String entry = path.substring(0, path.length() - 2);
                DynamicProperty ep = t.getProperty(entry);
                if (ep != null && ep.getItemType() != null) {
                    for (DynamicProperty p : ep.getItemType().getProperties()) {
                        cols.put(entry + "." + p.getName(), entry + "." + p.getName());
                    }
                }
            } else {
                cols.put(alias, path);
            }
        }
        return cols;
    }

    /** The entry (or multi-reference, whose rows are read alike) of the type that the columns or filters reach into, or null. */
    private static String entryOf(DynamicObjectType t, Iterable<String> paths) {
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0) {
                DynamicProperty p = t.getProperty(path.substring(0, dot));
                if (p != null && (p.getKind() == DynamicProperty.Kind.ENTRY || p.getKind() == DynamicProperty.Kind.MULTIREF)) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    /** "ref.entry" when a column reaches through a reference into an entry of the referenced entity ("datapermid.entitytypelist.rule"), or null. */
    private static String refEntryOf(DynamicObjectType t, Iterable<String> paths) {
        for (String path : paths) {
            String[] seg = path.split("\\.");
            if (seg.length < 3) {
                continue;
            }
            DynamicProperty ref = t.getProperty(seg[0]);
            if (ref != null && ref.getKind() == DynamicProperty.Kind.REF && ref.getRefEntity() != null) {
                DynamicProperty e = Orm.type(ref.getRefEntity()).getProperty(seg[1]);
                if (e != null && e.getKind() == DynamicProperty.Kind.ENTRY) {
                    return ref.getName() + "." + e.getName();
                }
            }
        }
        return null;
    }

    /** A selected text constant ('x') or case expression (case when p = 'v' then 'a' else 'b' end), with its alias. */
    private static final java.util.regex.Pattern EXPRESSION = java.util.regex.Pattern.compile("(?is)('[^']*'|case\\s+when\\s.+\\send)\\s+as\\s+(\\w+)");
    /** A selected count(*), count(f) or count(distinct f), with its alias. */
    private static final java.util.regex.Pattern COUNT = java.util.regex.Pattern.compile("(?i)(count\\((distinct\\s+)?[\\w.*]+\\))\\s+(?:as\\s+)?(\\w+)");
    private static final java.util.regex.Pattern AGGREGATE = java.util.regex.Pattern.compile("(?i)count\\((distinct\\s+)?([\\w.*]+)\\)");
    private static final java.util.regex.Pattern CASE = java.util.regex.Pattern.compile("(?is)case\\s+when\\s+([\\w.]+)\\s*=\\s*'([^']*)'\\s+then\\s+'([^']*)'\\s+else\\s+'([^']*)'\\s+end");

    private static Object value(DynamicObject o, DynamicObject entryRow, String entry, String path) {
        if (path.startsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        java.util.regex.Matcher c = CASE.matcher(path);
        if (c.matches()) {
            // the property's value as stored (a boolean as '1'/'0') compared with the text
            Object v = value(o, entryRow, entry, c.group(1));
            String text = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v == null ? null : v.toString();
            return c.group(2).equals(text) ? c.group(3) : c.group(4);
        }
        DynamicObject target = o;
        String p = path;
        if (entry != null && path.toLowerCase(Locale.ROOT).startsWith(entry.toLowerCase(Locale.ROOT) + ".")) {
            if (entryRow == null) {
                return null;
            }
            target = entryRow;
            p = path.substring(entry.length() + 1);
        }
        DynamicProperty prop = target.getDataEntityType().getProperty(p);
        Object v;
        if (prop != null && prop.getKind() == DynamicProperty.Kind.REF) {
            v = target.getRefId(p);
            if (v == null && prop.getRefEntity() != null && Registry.entity(prop.getRefEntity()) != null
                    && "long".equals(Registry.entity(prop.getRefEntity()).getPkType())) {
                // an empty reference reads as its column does: 0
                v = 0L;
            }
        } else {
            v = target.get(p);
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** The filters that read the entry, tested on one entry row (the path without the entry's name). */
    private static boolean entryRowPasses(DynamicObject o, DynamicObject row, String entry, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.testEntryRow(o, row, entry)) {
                return false;
            }
        }
        return true;
    }

    /** Rows of the selected columns; at most top rows when top is positive. */
    public static List<Object[]> rows(String entity, Map<String, String> cols, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType t = Orm.type(entity);
        List<String> paths = new ArrayList<>(cols.values());
        java.util.regex.Matcher count = paths.size() == 1 ? AGGREGATE.matcher(paths.get(0)) : null;
        if (count != null && count.matches()) {
            // an aggregate: one row with the count of the rows (count(f): of its values that are not null; distinct: of the different ones)
            java.util.Collection<Object> values = count.group(1) == null ? new ArrayList<>() : new java.util.HashSet<>();
            for (Object[] r : rows(entity, java.util.Collections.singletonMap("v", "*".equals(count.group(2)) ? "'*'" : count.group(2)), filters, null, 0)) {
                if (r[0] != null) {
                    values.add(r[0]);
                }
            }
            return java.util.Collections.singletonList(new Object[] {values.size()});
        }
        String entry = entryOf(t, paths);
        if (entry == null) {
            entry = refEntryOf(t, paths);
        }
        List<Object[]> result = new ArrayList<>();
        // Here top only cuts the list after whole objects are loaded and filtered, while the
        // platform's query service limits the rows in the SQL itself.
        for (DynamicObject o : Orm.query(t, filters, orderBy)) {
            if (entry == null) {
                result.add(row(o, null, null, paths));
            } else {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(entry);
                if (rows == null) {
                    rows = new DynamicObjectCollection();
                }
                if (rows.isEmpty()) {
                    result.add(row(o, null, entry, paths));
                }
                for (DynamicObject r : rows) {
                    if (entryRowPasses(o, r, entry, filters)) {
                        result.add(row(o, r, entry, paths));
                    }
                }
            }
            if (top > 0 && result.size() >= top) {
                return new ArrayList<>(result.subList(0, top));
            }
        }
        return result;
    }

    private static Object[] row(DynamicObject o, DynamicObject entryRow, String entry, List<String> paths) {
        Object[] r = new Object[paths.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = value(o, entryRow, entry, paths.get(i));
        }
        return r;
    }

    /** The rows as flat objects whose properties are the column aliases ("org.id" included). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType t = Orm.type(entity);
        Map<String, String> cols = columns(t, select);
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        List<String> aliases = new ArrayList<>(cols.keySet());
        for (String alias : aliases) {
            rowType.addProperty(new DynamicProperty(alias, DynamicProperty.Kind.SIMPLE, "object", null, false));
        }
        DynamicObjectCollection c = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows(entity, cols, filters, orderBy, top)) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < r.length; i++) {
                o.set(aliases.get(i), r[i]);
            }
            c.add(o);
        }
        return c;
    }

    /** The rows as a DataSet whose columns are the aliases. */
    public static DataSet dataSet(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Map<String, String> cols = columns(Orm.type(entity), select);
        List<String> names = new ArrayList<>();
        for (String alias : cols.keySet()) {
            names.add(alias.toUpperCase(Locale.ROOT));
        }
        return new DataSet(names, rows(entity, cols, filters, orderBy, top));
    }
}
