package kd.hr.hies.business.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 引出文件的单元格样式
 */
public class ExportSheetStyle {

    private final Workbook wb;

    public ExportSheetStyle(Workbook wb) {
        this.wb = wb;
    }

    /**
     * 复制样式；fill 为真时使用实心填充，以便插件设置前景色
     */
    public CellStyle buildNewStyle(CellStyle style, boolean fill) {
        CellStyle newStyle = wb.createCellStyle();
        if (style != null) {
            newStyle.cloneStyleFrom(style);
        }
        if (fill) {
            newStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return newStyle;
    }

    /**
     * 复制样式并使用指定小数位数的数字格式
     */
    public CellStyle buildNewStyle4DecimalFormat(CellStyle style, boolean fill, int scale) {
        CellStyle newStyle = buildNewStyle(style, fill);
        StringBuilder format = new StringBuilder("#,##0");
        if (scale > 0) {
            format.append('.');
            for (int i = 0; i < scale; i++) {
                format.append('0');
            }
        }
        newStyle.setDataFormat(wb.createDataFormat().getFormat(format.toString()));
        return newStyle;
    }
}
