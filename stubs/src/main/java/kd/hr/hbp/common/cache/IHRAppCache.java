// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
