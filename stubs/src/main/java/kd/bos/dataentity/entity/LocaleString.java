// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Language to text; one language (zh_CN) is the current one. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String v = get(LANG);
        if (v == null && !isEmpty()) {
            v = get("GLang") != null ? get("GLang") : values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
