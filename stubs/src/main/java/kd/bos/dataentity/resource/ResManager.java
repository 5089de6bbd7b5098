// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.resource;

/** One language only: the text given in the code is the text shown. */
public class ResManager {
    public static String loadKDString(String text, String resId, String component, Object... args) {
        return text;
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resId, String component) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
