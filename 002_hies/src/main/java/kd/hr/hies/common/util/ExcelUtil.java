/*
 * Small POI helpers that return a row, creating it when it is missing, and create a cell with an
 * optional style.
 */
package kd.hr.hies.common.util;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Excel工具
 */
public class ExcelUtil {

    /**
     * 取得行，不存在时创建
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        // A row that already exists is returned as it is, so repeated calls for the same index
        // keep its cells.
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 在列上新建单元格（替换已有的）并设置样式
     */
    public static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        // createCell replaces any cell already at that column and drops its value; a null style
        // leaves the default style.
        SXSSFCell cell = row.createCell(column);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }
}
