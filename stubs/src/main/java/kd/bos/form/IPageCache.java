// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);
    void put(String key, String value);
    void put(Map<String, String> values);
    void remove(String key);
    Map<String, String> getAll();
}
