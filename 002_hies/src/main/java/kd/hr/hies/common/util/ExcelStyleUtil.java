/*
 * Picks Excel styles and date masks for template preview, download and export.
 * getPreViewExportSheetStyle decides only whether the title row uses the default style, and
 * getMask picks a date or time pattern from the property type.
 */
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hies.business.export.ExportSheetStyle;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Excel样式工具
 */
public class ExcelStyleUtil {

    /**
     * 模板预览、下载及按模板引出的单元格样式；配置了字段样式时表头不用默认样式
     */
    public static ExportSheetStyle getPreViewExportSheetStyle(DynamicObject template, SXSSFWorkbook wb, String fieldStyle, String fieldMerge) {
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // A blank value, or an empty JSON object ignoring surrounding spaces, counts as no field
        // style; e.g. " {} " keeps the default title style.
        styles.setTitleRowDefaultStyle(StringUtils.isBlank(fieldStyle) || "{}".equals(fieldStyle.trim()));
        return styles;
    }

    /**
     * 实体表单上各字段的控件，按字段标识
     */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String entityId) {
        // Returns a new, empty, modifiable map on each call.
        return new HashMap<>(0);
    }

    /**
     * 日期、时间字段的格式：控件未设置时按类型取默认格式
     */
    public static String getMask(Map<String, ControlAp<?>> fieldApMap, IDataEntityProperty prop) {
        // TimeProp is tested before DateTimeProp; any other property, even one that is not a date,
        // gets the plain date mask.
        if (prop instanceof TimeProp) {
            return "HH:mm:ss";
        }
        if (prop instanceof DateTimeProp) {
            return "yyyy-MM-dd HH:mm:ss";
        }
        return "yyyy-MM-dd";
    }
}
