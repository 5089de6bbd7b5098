/*
 * Import and export template types; getCode returns the same text as the constant's name.
 */
package kd.hr.hies.common.enu;

/**
 * 模板类型：引入模板、引出模板
 */
public enum TemplateTypeEnum {
    IMPT("IMPT"),
    EXPT("EXPT");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
