// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    /** Splits on any of the separator characters and drops empty parts. */
    public static String[] split(String value, String separators) {
        if (value == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (separators.indexOf(c) >= 0) {
                if (cur.length() > 0) {
                    parts.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            parts.add(cur.toString());
        }
        return parts.toArray(new String[0]);
    }

    public static boolean containsIgnoreCase(String str, String search) {
        return str != null && search != null && str.toLowerCase().contains(search.toLowerCase());
    }
}
