/*
 * Writes parts of import templates into Apache POI streaming workbooks: it converts 1-based column
 * numbers to letters and adds a code-list sheet for a base data field. writeHeaderForBaseDataF7
 * builds a legal, unique sheet name, writes a bold header row at row 0, then writes one bordered
 * row for each non-empty number/name pair from the F7BdWriteFormat lists. Cell styles are created
 * on the shared workbook on each call.
 */
package kd.hr.hies.business.impt;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 引入模板表头写入：列标与基础资料码表页
 */
public class GenImportTplHeaderWriter {

    /**
     * 列号（从1开始）转为Excel列标，如 1 为 A、26 为 Z、27 为 AA
     */
    public static String getColumnLabel(int columnNum) {
        StringBuilder label = new StringBuilder();
        int num = columnNum;
        while (num > 0) {
            // Subtracting 1 maps the digits 1..26 to A..Z with no zero digit; e.g. 28 gives rest 1
            // (B) and num 1, then rest 0 (A), so AB. Zero or negative input gives an empty string.
            int rest = (num - 1) % 26;
            label.insert(0, (char) ('A' + rest));
            num = (num - 1) / 26;
        }
        return label.toString();
    }

    /**
     * 写一个基础资料码表页：表头为编码、名称，其下每行一条基础资料；编码和名称都为空的行跳过
     *
     * @param sheetPrefix 页名前缀
     */
    public static void writeHeaderForBaseDataF7(SXSSFWorkbook wb, String sheetPrefix, F7BdWriteFormat f7Format, ExportSheetStyle styles) {
        // The localized pattern wraps the prefix plus the format's sheet name; a null prefix
        // becomes empty rather than the text null.
        String sheetName = String.format(Locale.ROOT, ResManager.loadKDString("%s码表", HiesCommonRes.GenImportTplHeaderWriter_0.resId(), "hrmp-hies-common"),
                StringUtils.defaultString(sheetPrefix) + f7Format.getSheetName());
        // The name is cleaned before the uniqueness check so the check compares the name that will
        // be used. Passing index 0 makes the first retry suffix 1.
        sheetName = HIESUtil.getLegalSheetName(sheetName, null);
        sheetName = MethodUtil.checkSheetRepeatName(sheetName, sheetName, 0, wb);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // POI widths are in 1/256 of a character, so 10000 gives each of the two columns about 39
        // characters.
        sheet.setColumnWidth(0, 10000);
        sheet.setColumnWidth(1, 10000);
        // The new style is cloned from the title style, so making its font bold does not change
        // the shared title style.
        CellStyle headStyle = wb.createCellStyle();
        headStyle.cloneStyleFrom(styles.getExportTitleStyle());
        Font font = wb.createFont();
        font.setBold(true);
        headStyle.setFont(font);
        String numberTitle = StringUtils.isEmpty(f7Format.getHeadNumberText())
                ? ResManager.loadKDString("编码", HiesCommonRes.GenImportTplHeaderWriter_1.resId(), "hrmp-hies-common")
                : f7Format.getHeadNumberText();
        String nameTitle = StringUtils.isEmpty(f7Format.getHeadNameText())
                ? ResManager.loadKDString("名称", HiesCommonRes.GenImportTplHeaderWriter_2.resId(), "hrmp-hies-common")
                : f7Format.getHeadNameText();
        SXSSFRow head = ExcelUtil.getRow(sheet, 0);
        ExcelUtil.createCell(wb, head, 0, headStyle).setCellValue(numberTitle);
        ExcelUtil.createCell(wb, head, 1, headStyle).setCellValue(nameTitle);
        List<String> numbers = f7Format.getNumberValList();
        List<String> names = f7Format.getNameValList();
        // Both lists are needed; if either is missing the sheet keeps only the header row.
        if (numbers == null || names == null) {
            return;
        }
        // Created once per sheet and shared by every content cell.
        CellStyle contentStyle = wb.createCellStyle();
        contentStyle.cloneStyleFrom(styles.getTextStyle());
        contentStyle.setBorderTop(BorderStyle.THIN);
        contentStyle.setBorderRight(BorderStyle.THIN);
        contentStyle.setBorderBottom(BorderStyle.THIN);
        contentStyle.setBorderLeft(BorderStyle.THIN);
        // The row index advances only for rows that are written, so skipped empty pairs leave no
        // blank rows.
        int rowIndex = 1;
        for (int i = 0; i < numbers.size(); i++) {
            String number = numbers.get(i);
            // Guards a name list shorter than the number list.
            String name = i < names.size() ? names.get(i) : null;
            if (StringUtils.isEmpty(number) && StringUtils.isEmpty(name)) {
                continue;
            }
            SXSSFRow row = ExcelUtil.getRow(sheet, rowIndex++);
            ExcelUtil.createCell(wb, row, 0, contentStyle).setCellValue(number);
            ExcelUtil.createCell(wb, row, 1, contentStyle).setCellValue(name);
        }
    }
}
