/*
 * Import and export operation types, each with the lower-case string returned by getValue.
 */
package kd.hr.hies.common.enu;

/**
 * 操作类型：引入、引出
 */
public enum OprType {
    IMPORT("import"),
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
