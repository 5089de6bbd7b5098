package kd.hr.hies.business.export;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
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

    private CellStyle contentTextStyle;

    private CellStyle contentDateStyle;

    private CellStyle contentDatetimeStyle;

    private CellStyle titleStyle;

    /**
     * 数字样式，按 Excel 格式串缓存；与之对应的 DecimalFormat 在 decimalFormats 中
     */
    private final Map<String, CellStyle> decimalStyles = new HashMap<>();

    private final Map<String, DecimalFormat> decimalFormats = new HashMap<>();

    /**
     * 正文文本样式：文本格式 "@"
     */
    public CellStyle getContentTextStyle() {
        if (contentTextStyle == null) {
            contentTextStyle = wb.createCellStyle();
            contentTextStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
        }
        return contentTextStyle;
    }

    public CellStyle getContentDefaultDateStyle() {
        if (contentDateStyle == null) {
            contentDateStyle = wb.createCellStyle();
            contentDateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
        }
        return contentDateStyle;
    }

    public CellStyle getContentDefaultDatetimeStyle() {
        if (contentDatetimeStyle == null) {
            contentDatetimeStyle = wb.createCellStyle();
            contentDatetimeStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
        }
        return contentDatetimeStyle;
    }

    /**
     * 表头标题样式：加粗
     */
    public CellStyle getTitleStyle() {
        if (titleStyle == null) {
            titleStyle = wb.createCellStyle();
            Font font = wb.createFont();
            font.setBold(true);
            titleStyle.setFont(font);
        }
        return titleStyle;
    }

    /**
     * 数字样式。format 为 null 时两位小数带千分位；否则按 precision、groupingUsed、stripTrailingZeros、
     * showSign 与 sign 生成，如 {precision:3, groupingUsed:false} 为 "0.000"
     */
    public CellStyle getContentDecimalStyle(Workbook workbook, Map<String, Object> format) {
        int precision = 2;
        boolean grouping = true;
        boolean strip = false;
        String sign = "";
        if (format != null) {
            Object p = format.get("precision");
            precision = p == null ? 2 : Integer.parseInt(p.toString());
            grouping = Boolean.TRUE.equals(format.get("groupingUsed"));
            strip = Boolean.TRUE.equals(format.get("stripTrailingZeros"));
            Object s = format.get("sign");
            if (Boolean.TRUE.equals(format.get("showSign")) && s != null) {
                sign = s.toString();
            }
        }
        StringBuilder number = new StringBuilder(grouping ? "#,##0" : "0");
        for (int i = 0; i < precision; i++) {
            number.append(i == 0 ? "." : "").append(strip ? '#' : '0');
        }
        String excelFormat = sign.isEmpty() ? number.toString() : "\"" + sign + "\"" + number;
        CellStyle style = decimalStyles.get(excelFormat);
        if (style == null) {
            style = workbook.createCellStyle();
            style.setDataFormat(workbook.createDataFormat().getFormat(excelFormat));
            decimalStyles.put(excelFormat, style);
            decimalFormats.put(style.getDataFormatString(), new DecimalFormat(sign.isEmpty() ? number.toString() : "'" + sign + "'" + number));
        }
        return style;
    }

    /**
     * 数字样式的格式串到 DecimalFormat 的映射
     */
    public Map<String, DecimalFormat> getDecimalFormats() {
        return decimalFormats;
    }
}
