// Stand-in for the platform: turns a filter condition's rows into a QFilter. Compare types are the operators
// (=, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null), the words equals, notequals,
// contains, notcontains, startswith, endswith, 111 (in the values), 106 (the user in a department of the current user) or 109
// (in a department the current user is in charge of); the logic of a row (and/or, 0/1) joins it to the next row, and
// AND binds before OR within brackets.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setTimeService(TimeService timeService) {
    }

    public void setUserService(UserService userService) {
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The field the name denotes on the entity (or its entries), following references; null when there is none. */
    public static FilterField getFilterField(MainEntityType entityType, String fieldName) {
        if (entityType == null || fieldName == null) {
            return null;
        }
        DynamicObjectType t = entityType;
        DynamicProperty p = null;
        String[] parts = fieldName.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            p = i == 0 ? entityType.findProperty(parts[i]) : t.getProperty(parts[i]);
            if (p == null) {
                return null;
            }
            if (i < parts.length - 1) {
                if (p.getRefEntity() != null) {
                    t = Orm.type(p.getRefEntity());
                } else if (p.getItemType() != null) {
                    t = p.getItemType();
                } else {
                    return null;
                }
            }
        }
        return new FilterField(fieldName, p);
    }

    public static FilterField getFilterField(FilterObject filterObject, String fieldName) {
        return getFilterField(filterObject.getEntityType(), fieldName);
    }

    public void buildFilter() {
        List<SimpleFilterRow> rows = condition == null ? null : condition.getFilterRow();
        if (rows == null || rows.isEmpty()) {
            qFilter = null;
            return;
        }
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            for (char c : nz(r.getLeftBracket()).toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(rowFilter(r));
            for (char c : nz(r.getRightBracket()).toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
            if (i < rows.size() - 1) {
                String logic = nz(r.getLogic()).trim().toLowerCase(Locale.ROOT);
                tokens.add("or".equals(logic) || "1".equals(logic) ? "or" : "and");
            }
        }
        int[] pos = {0};
        qFilter = or(tokens, pos);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private QFilter or(List<Object> tokens, int[] pos) {
        QFilter left = and(tokens, pos);
        while (pos[0] < tokens.size() && "or".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = left.or(and(tokens, pos));
        }
        return left;
    }

    private QFilter and(List<Object> tokens, int[] pos) {
        QFilter left = primary(tokens, pos);
        while (pos[0] < tokens.size() && "and".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = left.and(primary(tokens, pos));
        }
        return left;
    }

    private QFilter primary(List<Object> tokens, int[] pos) {
        Object t = tokens.get(pos[0]++);
        if ("(".equals(t)) {
            QFilter inner = or(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return inner;
        }
        return (QFilter) t;
    }

    private QFilter rowFilter(SimpleFilterRow r) {
        String field = r.getFieldName();
        List<String> values = new ArrayList<>();
        if (r.getValue() != null) {
            for (FilterValue v : r.getValue()) {
                values.add(v.getValue());
            }
        }
        String first = values.isEmpty() ? null : values.get(0);
        String cp = nz(r.getCompareType()).trim().toLowerCase(Locale.ROOT);
        switch (cp) {
            case "=":
            case "equals":
                return new QFilter(field, "=", first);
            case "!=":
            case "<>":
            case "notequals":
                return new QFilter(field, "!=", first);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return new QFilter(field, cp, first);
            case "in":
            case "111":
                return new QFilter(field, "in", values);
            case "not in":
                return new QFilter(field, "not in", values);
            case "like":
            case "not like":
                return new QFilter(field, cp, first);
            case "contains":
                return new QFilter(field, "like", "%" + first + "%");
            case "notcontains":
                return new QFilter(field, "not like", "%" + first + "%");
            case "startswith":
                return new QFilter(field, "like", first + "%");
            case "endswith":
                return new QFilter(field, "like", "%" + first);
            case "is null":
            case "is not null":
                return new QFilter(field, cp, null);
            case "106":
            case "109":
                return new QFilter(field, "in", DB.query(DBRoute.base, "SELECT DISTINCT u.fid FROM t_sec_userposition u JOIN t_sec_userposition m ON m.fdptid = u.fdptid WHERE m.fid = ?"
                        + ("109".equals(cp) ? " AND m.fisincharge = '1'" : ""), new Object[] {RequestContext.get().getCurrUserId()}, rs -> {
                            List<Long> ids = new ArrayList<>();
                            while (rs.next()) {
                                ids.add(rs.getLong(1));
                            }
                            return ids;
                        }));
            default:
                throw new IllegalArgumentException("compare type not supported: " + r.getCompareType());
        }
    }
}
