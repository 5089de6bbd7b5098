// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.CustomParam;

/** Custom system parameters: a plain map, empty until set. */
public class SystemParamServiceHelper {
    private static final Map<String, String> CUSTOM = new ConcurrentHashMap<>();

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : CUSTOM.entrySet()) {
            if (param == null || param.getSearchKeySet().isEmpty() || param.getSearchKeySet().contains(e.getKey())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    public static void setCustomParameter(String key, String value) {
        CUSTOM.put(key, value);
    }
}
