// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) { return JSON.toJSONString(obj); }
    public static <T> T fromJsonString(String json, Class<T> clazz) { return JSON.parseObject(json, clazz); }
}
