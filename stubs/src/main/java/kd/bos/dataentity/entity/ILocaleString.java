// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getDefaultItem();

    String getItem(String lang);

    void setItem(String lang, String value);
}
