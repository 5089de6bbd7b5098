// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/** An application's shared cache; values are kept as JSON text, as a distributed cache would. */
public class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> APPS = new ConcurrentHashMap<>();
    private final Map<String, String> map = new ConcurrentHashMap<>();

    public static IHRAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, a -> new HRAppCache());
    }

    /** All keys and values of an application's cache (for printing). */
    public static Map<String, String> entries(String appId) {
        return new java.util.TreeMap<>(((HRAppCache) get(appId)).map);
    }

    public void put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String v = map.get(key);
        if (v == null || type == String.class || type == Object.class) {
            return (T) v;
        }
        return JSON.parseObject(v, type);
    }

    public void remove(String key) {
        map.remove(key);
    }
}
