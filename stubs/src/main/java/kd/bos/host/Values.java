// Stand-in for the platform: conversion of values between the data model, the database and typed input.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private Values() {
    }

    /** Converts v to the field's java type: string, long, int, boolean, date or decimal. */
    public static Object coerce(Object v, String type) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject && !"string".equals(type)) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (type) {
            case "long":
                if (v instanceof Number) return ((Number) v).longValue();
                if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
                String ls = v.toString().trim();
                return ls.isEmpty() ? null : new BigDecimal(ls).longValue();
            case "int":
                if (v instanceof Number) return ((Number) v).intValue();
                if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
                String is = v.toString().trim();
                return is.isEmpty() ? null : new BigDecimal(is).intValue();
            case "boolean":
                if (v instanceof Boolean) return v;
                if (v instanceof Number) return ((Number) v).intValue() != 0;
                String bs = v.toString().trim();
                return "1".equals(bs) || "true".equalsIgnoreCase(bs);
            case "decimal":
                if (v instanceof BigDecimal) return v;
                String ds = v.toString().trim();
                return ds.isEmpty() ? null : new BigDecimal(ds);
            case "date":
                if (v instanceof Timestamp) return new Date(((Timestamp) v).getTime());
                if (v instanceof Date) return v;
                if (v instanceof Number) return new Date(((Number) v).longValue());
                return parseDate(v.toString().trim());
            case "object":
                return v;
            default:
                if (v instanceof ILocaleString) return ((ILocaleString) v).getLocaleValue();
                if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
                if (v instanceof Character) return v.toString();
                return v instanceof String ? v : v.toString();
        }
    }

    private static Date parseDate(String s) {
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** The value as the database stores it: booleans as '1'/'0', dates as timestamps. */
    public static Object toDb(Object v, String type) {
        Object c = coerce(v, type);
        if (c instanceof Boolean) return (Boolean) c ? "1" : "0";
        if (c instanceof Date) return new Timestamp(((Date) c).getTime());
        return c;
    }

    /** A key that makes equal ids of different java types compare equal. */
    public static Object key(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v instanceof Number || (v instanceof String && ((String) v).matches("-?\\d+"))) {
            return new BigDecimal(v.toString()).longValue();
        }
        return v;
    }
}
