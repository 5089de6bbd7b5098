// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A shared key/value cache (in memory). */
public class DistributeSessionlessCache {
    private final Map<String, Object> map = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) map.get(key);
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    public void remove(String key) {
        map.remove(key);
    }
}
