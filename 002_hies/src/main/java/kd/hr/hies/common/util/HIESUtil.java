package kd.hr.hies.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 引入引出工具
 */
public class HIESUtil {

    /**
     * 去掉页名中Excel不允许的字符 []:*?/\ 并截为31个字符；空名为 Sheet
     *
     * @param typeCode 模板类型
     */
    public static String getLegalSheetName(String sheetName, String typeCode) {
        String name = sheetName == null ? "" : sheetName.replaceAll("[\\[\\]:*?/\\\\]", "").trim();
        if (StringUtils.isEmpty(name)) {
            name = "Sheet";
        }
        return name.length() > 31 ? name.substring(0, 31) : name;
    }
}
