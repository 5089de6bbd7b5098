// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** A filter "property cp value" joined with others by and/or; evaluated against DynamicObjects. */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String expr, Object... params) {
        String[] p = expr.trim().split("\\s+", 3);
        String v = p.length > 2 ? p[2].trim() : null;
        Object val = "?".equals(v) && params.length > 0 ? params[0] : v;
        if (p.length > 2 && ("null".equalsIgnoreCase(v) || "not null".equalsIgnoreCase(v))) {
            return new QFilter(p[0], p[1] + " " + v);
        }
        return new QFilter(p[0], p[1], val);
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

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    /** True when every non-null filter holds for the object. */
    public static boolean matchAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluated left to right: "and" binds the running result with the next filter, as does "or". */
    public boolean match(DynamicObject obj) {
        boolean r = matchSelf(obj);
        for (Object[] n : nests) {
            boolean m = ((QFilter) n[1]).match(obj);
            r = "and".equals(n[0]) ? r && m : r || m;
        }
        return r;
    }

    private boolean matchSelf(DynamicObject obj) {
        if ("1".equals(property) && !(obj.containsProperty("1"))) {
            return compare(1, value, cp);
        }
        List<Object> vals = values(obj, property);
        if (vals.isEmpty()) {
            vals = Collections.singletonList(null);
        }
        for (Object v : vals) {
            if (compare(v, value, cp)) {
                return true;
            }
        }
        return false;
    }

    /** All values at a dotted path; collections on the way give one value per row. */
    static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        if (obj instanceof DynamicObject && ((DynamicObject) obj).names().contains(path)) {
            out.add(norm(((DynamicObject) obj).get(path)));
            return out;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = obj instanceof DynamicObject ? ((DynamicObject) obj).get(head) : obj instanceof Map ? ((Map<?, ?>) obj).get(head) : null;
        if (dot < 0) {
            if (v instanceof Collection && !(v instanceof ILocaleString)) {
                for (Object o : (Collection<?>) v) {
                    out.add(norm(o));
                }
            } else {
                out.add(norm(v));
            }
            return out;
        }
        String rest = path.substring(dot + 1);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                out.addAll(values(o, rest));
            }
        } else if (v instanceof ILocaleString) {
            out.add(((ILocaleString) v).get(rest));
        } else if (v != null) {
            out.addAll(values(v, rest));
        }
        return out;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.containsProperty("fbasedataid") ? norm(d.get("fbasedataid")) : d.getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    static boolean compare(Object v, Object target, String cp) {
        switch (cp) {
            case "is null":
                return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0);
            case "is not null":
                return !compare(v, target, "is null");
            case "in":
            case "not in": {
                boolean in = false;
                for (Object t : asList(target)) {
                    in |= cmp(v, t) == 0;
                }
                return in == "in".equals(cp);
            }
            case "like":
            case "not like": {
                String pat = String.valueOf(target).replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", ".");
                boolean m = v != null && String.valueOf(v).matches("(?s)" + pat);
                return m == "like".equals(cp);
            }
            case "=":
            case "==":
                return cmp(v, target) == 0;
            case "!=":
            case "<>":
                return cmp(v, target) != 0;
            case ">":
                return v != null && cmp(v, target) > 0;
            case "<":
                return v != null && cmp(v, target) < 0;
            case ">=":
                return v != null && cmp(v, target) >= 0;
            case "<=":
                return v != null && cmp(v, target) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private static List<Object> asList(Object target) {
        if (target instanceof Collection) {
            return new ArrayList<>((Collection<?>) target);
        }
        if (target instanceof Object[]) {
            return Arrays.asList((Object[]) target);
        }
        if (target != null && target.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(target); i++) {
                l.add(java.lang.reflect.Array.get(target, i));
            }
            return l;
        }
        return Collections.singletonList(target);
    }

    /** Compares numbers as numbers, booleans with 1/0, dates by time, else as text. */
    public static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static long time(Object o) {
        return o instanceof Date ? ((Date) o).getTime() : o instanceof Number ? ((Number) o).longValue() : JSON.parseObject('"' + o.toString() + '"', Date.class).getTime();
    }

    private static BigDecimal num(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject j = new JSONObject(true);
        j.put("p", property);
        j.put("cp", cp);
        j.put("v", value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        JSONArray n = new JSONArray();
        for (Object[] o : nests) {
            n.add(new Object[] {o[0], ((QFilter) o[1]).toJson()});
        }
        j.put("n", n);
        return j;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject j) {
        QFilter f = new QFilter(j.getString("p"), j.getString("cp"), j.get("v"));
        for (Object o : j.getJSONArray("n")) {
            JSONArray a = (JSONArray) o;
            f.nests.add(new Object[] {a.getString(0), fromJson(a.getJSONObject(1))});
        }
        return f;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
