/*
 * String helper for dotted field keys.
 */
package kd.hr.impt.common.util;

/**
 * 引入工具
 */
public class ImportUtil {

    /**
     * 字段标识的第一级，如 "org.number" 得 "org"
     */
    public static String getLevelOneKey(String fieldKey) {
        if (fieldKey == null) {
            return null;
        }
        int index = fieldKey.indexOf('.');
        // No dot gives the whole key; ".x" gives the empty string.
        return index < 0 ? fieldKey : fieldKey.substring(0, index);
    }
}
