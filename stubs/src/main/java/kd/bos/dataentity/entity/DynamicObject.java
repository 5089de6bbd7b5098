// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A data entity: values by property name; a dotted name reads through a referenced object. */
public class DynamicObject implements Serializable, com.alibaba.fastjson.JSONAware {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObjectType type;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                values.put(p.getName(), p instanceof DynamicProperty ? ((DynamicProperty) p).createDefaultValue(this) : null);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    /** The names of the values held, in order. */
    public List<String> names() {
        return new ArrayList<>(values.keySet());
    }

    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        Object ref = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (ref instanceof DynamicObjectCollection) {
            ref = ((DynamicObjectCollection) ref).isEmpty() ? null : ((DynamicObjectCollection) ref).get(0);
        }
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        if (ref instanceof Map) {
            return ((Map<?, ?>) ref).get(rest);
        }
        return null;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
        state.setBizChanged(true);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    private String nameAt(int index) {
        if (type != null && index < type.getProperties().size()) {
            return type.getProperties().get(index).getName();
        }
        return values.keySet().toArray(new String[0])[index];
    }

    public Object get(int index) {
        return values.get(nameAt(index));
    }

    public void set(int index, Object value) {
        set(nameAt(index), value);
    }

    public Object getPkValue() {
        if (type != null && type.getPrimaryKey() != null) {
            return values.get(type.getPrimaryKey().getName());
        }
        return values.get("id");
    }

    public long getLong(int index) {
        Object v = pk(get(index));
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public int getInt(String name) {
        Object v = pk(get(name));
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
    }

    public long getLong(String name) {
        Object v = pk(get(name));
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && type != null && !values.containsKey(name)) {
            return new DynamicObjectCollection();
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            if (v == null) {
                v = new OrmLocaleValue();
                values.put(name, v);
            }
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** As JSON an object is its values by name. */
    public String toJSONString() {
        return com.alibaba.fastjson.JSON.toJSONString(values, com.alibaba.fastjson.serializer.SerializerFeature.WriteDateUseDateFormat);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
