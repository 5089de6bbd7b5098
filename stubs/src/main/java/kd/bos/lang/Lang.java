// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.lang;

/** The languages; the stand-in runs in one language, zh_CN. */
public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() { return zh_CN; }
}
