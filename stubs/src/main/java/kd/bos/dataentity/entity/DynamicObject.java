// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A data entity: values by property name. */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(int index, Object value) {
        values.put(values.keySet().toArray(new String[0])[index], value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }
}
