// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** One row of a DataSet: values by column name or index. */
public class Row {
    private final DynamicObject data;

    public Row(DynamicObject data) {
        this.data = data;
    }

    public Object get(String name) {
        return data.get(name);
    }

    public Object get(int index) {
        return data.get(index);
    }

    private static Long toLong(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Long getLong(int index) {
        return toLong(get(index));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }
}
