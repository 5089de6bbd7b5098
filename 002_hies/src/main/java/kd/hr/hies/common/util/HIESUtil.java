/*
 * String helpers for import and export: cleaning Excel sheet names, getting the text of an
 * exception, taking the key part of a value joined with '#', and converting column numbers to
 * letters.
 */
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
        // The characters are removed before the trim and the empty check; e.g. "[a]:b" gives "ab"
        // and "[]" gives Sheet. The 31-character cut matches Excel's limit for sheet names.
        String name = sheetName == null ? "" : sheetName.replaceAll("[\\[\\]:*?/\\\\]", "").trim();
        if (StringUtils.isEmpty(name)) {
            name = "Sheet";
        }
        return name.length() > 31 ? name.substring(0, 31) : name;
    }

    /**
     * 异常及其堆栈的文本
     */
    public static String formatException(Throwable e) {
        if (e == null) {
            return "";
        }
        java.io.StringWriter writer = new java.io.StringWriter();
        // The full stack trace, including causes, is written into the string.
        e.printStackTrace(new java.io.PrintWriter(writer));
        return writer.toString();
    }

    /**
     * "显示名#标识" 或 "显示名##标识" 取标识；没有 # 时原样返回，null 返回 null
     */
    public static String getSplitValue(String value) {
        if (value == null) {
            return null;
        }
        // The last '#' decides, so "Dept##org" and "Dept#org" both give "org".
        int index = value.lastIndexOf('#');
        return index < 0 ? value.trim() : value.substring(index + 1).trim();
    }

    /**
     * 列号（1 起）转为 Excel 列字母：1 -> A，26 -> Z，27 -> AA
     */
    public static String tranDecimalToBase26(int num) {
        StringBuilder sb = new StringBuilder();
        while (num > 0) {
            // Uses the same base-26 step with no zero digit as the column label; e.g. 27 gives rem
            // 0 (A) and num 1, then rem 0 (A) again, so AA.
            int rem = (num - 1) % 26;
            sb.insert(0, (char) ('A' + rem));
            num = (num - 1) / 26;
        }
        return sb.toString();
    }
}
