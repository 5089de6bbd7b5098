/*
 * Exposes the Excel column-label conversion of the import header writer under this class; it only
 * delegates.
 */
package kd.hr.impt.business.template;

import kd.hr.hies.business.impt.GenImportTplHeaderWriter;

/**
 * 引入模板生成
 */
public class ExcelTemplateGenerate {

    /**
     * 列号（从1开始）转为Excel列标，如 1 为 A、27 为 AA
     */
    public static String getColumnLabel(int columnNum) {
        return GenImportTplHeaderWriter.getColumnLabel(columnNum);
    }
}
