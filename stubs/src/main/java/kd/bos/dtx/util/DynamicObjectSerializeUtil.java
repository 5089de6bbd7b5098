// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dtx.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Writes data objects of one type to JSON text and reads them back (simple values, texts, dates, decimals, references as ids). */
public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, DynamicObjectType type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : objects) {
            DynamicObject obj = (DynamicObject) o;
            Map<String, Object> row = new LinkedHashMap<>();
            for (IDataEntityProperty p : type.getProperties()) {
                Object v = obj.get(p.getName());
                if (v instanceof ILocaleString) {
                    v = new JSONObject().fluentPut("@l", new HashMap<>((Map<?, ?>) v));
                } else if (v instanceof Date) {
                    v = new JSONObject().fluentPut("@d", ((Date) v).getTime());
                } else if (v instanceof BigDecimal) {
                    v = new JSONObject().fluentPut("@n", v.toString());
                } else if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof List) {
                    continue;
                }
                row.put(p.getName(), v);
            }
            rows.add(row);
        }
        return JSON.toJSONString(rows);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray rows = JSON.parseArray(text);
        Object[] objects = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DynamicObject obj = new DynamicObject(type);
            for (String name : row.keySet()) {
                IDataEntityProperty p = type.getProperty(name);
                Object v = row.get(name);
                if (v instanceof JSONObject && ((JSONObject) v).containsKey("@l")) {
                    OrmLocaleValue l = new OrmLocaleValue();
                    ((JSONObject) v).getJSONObject("@l").forEach((k, s) -> l.put(k, String.valueOf(s)));
                    v = l;
                } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("@d")) {
                    v = new Date(((JSONObject) v).getLongValue("@d"));
                } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("@n")) {
                    v = new BigDecimal(((JSONObject) v).getString("@n"));
                } else if (v instanceof Number && p != null && (p.getPropertyType() == Long.class || p.getPropertyType() == long.class)) {
                    v = ((Number) v).longValue();
                }
                obj.set(name, v);
            }
            objects[i] = obj;
        }
        return objects;
    }
}
