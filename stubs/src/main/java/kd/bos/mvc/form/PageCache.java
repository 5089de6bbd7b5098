// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** The page cache of one view: an in-memory map. */
public class PageCache implements IPageCache {
    private final Map<String, String> map = new LinkedHashMap<>();
    @Override public String get(String key) { return map.get(key); }
    @Override public void put(String key, String value) { if (value == null) map.remove(key); else map.put(key, value); }
    @Override public void put(Map<String, String> values) { values.forEach(this::put); }
    @Override public void remove(String key) { map.remove(key); }
    @Override public Map<String, String> getAll() { return new LinkedHashMap<>(map); }
}
