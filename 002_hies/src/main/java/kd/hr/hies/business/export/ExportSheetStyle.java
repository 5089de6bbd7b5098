package kd.hr.hies.business.export;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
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

    private CellStyle entryTextStyle;
    private CellStyle entryTplCodeRowTextStyle;
    private CellStyle entryTextHighLightStyle;
    private CellStyle entryHeadCellStyle;
    private CellStyle entryTitleMustInputStyle;
    private boolean titleRowDefaultStyle = true;

    /**
     * 文本样式：文本格式、左对齐
     */
    public CellStyle getTextStyle() {
        if (entryTextStyle == null) {
            entryTextStyle = wb.createCellStyle();
            entryTextStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
            entryTextStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        }
        return entryTextStyle;
    }

    /**
     * 模板名称编码行样式：加粗
     */
    public CellStyle getTplCodeRowTextStyle() {
        if (entryTplCodeRowTextStyle == null) {
            entryTplCodeRowTextStyle = wb.createCellStyle();
            entryTplCodeRowTextStyle.cloneStyleFrom(getTextStyle());
            entryTplCodeRowTextStyle.setFont(createFont(true, IndexedColors.BLACK.getIndex()));
        }
        return entryTplCodeRowTextStyle;
    }

    /**
     * 说明行样式：红色文字
     */
    public CellStyle getTextHighLightStyle() {
        if (entryTextHighLightStyle == null) {
            entryTextHighLightStyle = wb.createCellStyle();
            entryTextHighLightStyle.cloneStyleFrom(getTextStyle());
            entryTextHighLightStyle.setFont(createFont(false, IndexedColors.RED.getIndex()));
        }
        return entryTextHighLightStyle;
    }

    /**
     * 表头单元格样式：加粗、灰底、细边框、居中
     */
    public CellStyle getGlobalHeadCellStyle() {
        if (entryHeadCellStyle == null) {
            entryHeadCellStyle = wb.createCellStyle();
            entryHeadCellStyle.setFont(createFont(true, IndexedColors.BLACK.getIndex()));
            entryHeadCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            entryHeadCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            entryHeadCellStyle.setBorderTop(BorderStyle.THIN);
            entryHeadCellStyle.setBorderBottom(BorderStyle.THIN);
            entryHeadCellStyle.setBorderLeft(BorderStyle.THIN);
            entryHeadCellStyle.setBorderRight(BorderStyle.THIN);
            entryHeadCellStyle.setAlignment(HorizontalAlignment.CENTER);
            entryHeadCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        }
        return entryHeadCellStyle;
    }

    /**
     * 字段的表头样式
     */
    public CellStyle getHeadTextStyle(String entityId, String fieldKey) {
        return getGlobalHeadCellStyle();
    }

    /**
     * 引出标题样式
     */
    public CellStyle getExportTitleStyle() {
        return getGlobalHeadCellStyle();
    }

    /**
     * 必录字段的表头样式：表头样式加红色文字
     */
    public CellStyle getTitleMustInputStyle() {
        if (entryTitleMustInputStyle == null) {
            entryTitleMustInputStyle = wb.createCellStyle();
            entryTitleMustInputStyle.cloneStyleFrom(getGlobalHeadCellStyle());
            entryTitleMustInputStyle.setFont(createFont(true, IndexedColors.RED.getIndex()));
        }
        return entryTitleMustInputStyle;
    }

    /**
     * 表头是否使用默认样式（未配置字段样式）
     */
    public boolean isTitleRowDefaultStyle() {
        return titleRowDefaultStyle;
    }

    public void setTitleRowDefaultStyle(boolean titleRowDefaultStyle) {
        this.titleRowDefaultStyle = titleRowDefaultStyle;
    }

    private Font createFont(boolean bold, short color) {
        Font font = wb.createFont();
        font.setBold(bold);
        font.setColor(color);
        return font;
    }
}
