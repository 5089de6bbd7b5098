/*
 * Shared helpers for writing entry data into a streaming Excel sheet. A caption whose value is
 * another KeyValue stands for a group whose inner value is a child caption list; leafColumns
 * flattens such groups so column styling and counting see only leaf seq numbers. convertData
 * resolves a column key against the entry's properties, masks unreadable fields, and formats the
 * value by property type. The result is a small map of text, column, style and number flag.
 */
package kd.hrmp.hies.entry.business.template;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 分录Excel生成的公共方法：列默认样式、单元格、数据转换
 */
public class EntryExcelGenerateHelper {

    /**
     * Text written in place of a value the user may not read.
     */
    private static final String MASK = "******";

    /**
     * 各叶子列的默认样式为文本，列宽固定
     */
    public static void setDefaultColumnStyle(SXSSFSheet sheet, List<KeyValue> captions, String entityId, ExportSheetStyle styles) {
        // Each leaf's seq is its column index, so styles land on the same columns the captions
        // occupy.
        for (KeyValue kv : leafColumns(captions)) {
            sheet.setDefaultColumnStyle(kv.seq, styles.getTextStyle());
            // POI width units are 1/256 of a character, so 5000 is about 19 characters.
            sheet.setColumnWidth(kv.seq, 5000);
        }
    }

    /**
     * 叶子列数，含分组下的列
     */
    public static int statisticsColumnCount(List<KeyValue> captions) {
        return leafColumns(captions).size();
    }

    /**
     * Recurses depth first, so the leaves keep the left-to-right order of the header.
     */
    private static List<KeyValue> leafColumns(List<KeyValue> captions) {
        List<KeyValue> leaves = new ArrayList<>(captions.size());
        for (KeyValue kv : captions) {
            if (kv.value instanceof KeyValue) {
                leaves.addAll(leafColumns((List<KeyValue>) ((KeyValue) kv.value).value));
            } else {
                leaves.add(kv);
            }
        }
        return leaves;
    }

    public static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }

    /**
     * 把分录行的一个列标识转为单元格：val（文本或null）、seq（列号）、style、isNumber（数字为Y）。
     * 列标识为 字段、字段.number/name/id、分录_id、分录_pid、字段.语言、字段_tag；无读权限的字段显示为掩码
     */
    public static Map<String, Object> convertData(DynamicObject obj, String key, int seq, DataEntityPropertyCollection props,
                                                  ExportSheetStyle styles, FieldControlRules fieldControlRules,
                                                  SensitiveArgs sensitiveArgs, String entityId, EntryExportContext exportContext) {
        // The defaults describe a plain text cell; the type branches below may replace style and
        // isNumber.
        Map<String, Object> cell = new HashMap<>(4);
        cell.put("seq", seq);
        cell.put("style", styles.getTextStyle());
        cell.put("isNumber", "N");
        String fieldKey = key;
        String subKey = null;
        // Only the first dot splits the key: dept.number gives field dept and subKey number. A dot
        // at index 0 leaves the key whole.
        int dot = key.indexOf('.');
        if (dot > 0) {
            fieldKey = key.substring(0, dot);
            subKey = key.substring(dot + 1);
        }
        // The _id and _pid keys apply only when no property has that field name. They return the
        // row's primary key or its pid value instead of a field value.
        if (props.get(fieldKey) == null && key.endsWith("_id")) {
            cell.put("val", toText(obj.getPkValue()));
            return cell;
        }
        if (props.get(fieldKey) == null && key.endsWith("_pid")) {
            cell.put("val", toText(obj.get("pid")));
            return cell;
        }
        // For a _tag key, the whole key, including any dot, is used as the property name.
        if (props.get(fieldKey) == null && key.endsWith("_tag")) {
            fieldKey = key;
        }
        IDataEntityProperty prop = props.get(fieldKey);
        // A key that matches no property gives an empty cell rather than an error.
        if (prop == null) {
            cell.put("val", null);
            return cell;
        }
        // Permission is checked on the field part of the key, so dept.name is masked whenever dept
        // is unreadable.
        if (fieldControlRules != null && fieldControlRules.getCanNotReadFields().contains(fieldKey)) {
            cell.put("val", MASK);
            return cell;
        }
        Object value = obj.get(fieldKey);
        String val;
        // Each multi-basedata row holds the referenced record under fbasedataid, and their texts
        // are joined with commas. Example: two departments with subKey name give Sales,HR.
        if (prop instanceof MulBasedataProp) {
            List<String> texts = new ArrayList<>();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    texts.add(basedataText(row.getDynamicObject("fbasedataid"), subKey));
                }
            }
            val = String.join(",", texts);
        } else if (prop instanceof IBasedataField) {
            // Single base data uses the same basedataText rules as multi base data, driven by the
            // subKey taken from the column key.
            val = value instanceof DynamicObject ? basedataText((DynamicObject) value, subKey) : null;
        } else if (prop instanceof MuliLangTextProp) {
            if (value instanceof ILocaleString) {
                // A language subKey, as in name.zh_CN, picks that translation; with no subKey the
                // current locale's text is used.
                val = subKey == null ? ((ILocaleString) value).getLocaleValue() : ((ILocaleString) value).get(subKey);
            } else {
                val = toText(value);
            }
        } else if (prop instanceof BooleanProp) {
            // Boolean true, "1" and "true" in any case map to the localized yes. Any other
            // non-null value maps to no, and null stays empty.
            val = value == null ? null : (Boolean.TRUE.equals(value) || "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString())
                    ? ResManager.loadKDString("是", HiesEntryRes.EntryExcelGenerateHelper_0.resId(), "hrmp-hies-entry")
                    : ResManager.loadKDString("否", HiesEntryRes.EntryExcelGenerateHelper_1.resId(), "hrmp-hies-entry"));
        } else if (prop instanceof MulComboProp) {
            List<String> names = new ArrayList<>();
            // The stored value is a comma-separated list of item values. Each value is mapped
            // through getItemByName and kept as is when unmapped, and blank pieces are dropped.
            for (String item : StringUtils.split(toText(value) == null ? "" : toText(value), ",")) {
                if (StringUtils.isNotBlank(item)) {
                    String name = ((ComboProp) prop).getItemByName(item);
                    names.add(name == null ? item : name);
                }
            }
            val = String.join(",", names);
        } else if (prop instanceof ComboProp) {
            String name = value == null ? null : ((ComboProp) prop).getItemByName(value.toString());
            val = name == null ? toText(value) : name;
        } else if (prop instanceof DecimalProp || prop instanceof IntegerProp) {
            // toPlainString avoids exponent notation; for example, 1E+3 is written as 1000.
            val = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : toText(value);
            cell.put("isNumber", "Y");
            if (prop instanceof DecimalProp) {
                // Only decimals get a number format using the field's scale; integers keep the
                // text style but are still flagged Y.
                cell.put("style", styles.buildNewStyle4DecimalFormat(styles.getTextStyle(), false, ((DecimalProp) prop).getScale()));
            }
        } else if (prop instanceof TimeProp) {
            // The number is read as seconds since midnight; for example, 3725 gives 01:02:05.
            val = value instanceof Number ? String.format("%02d:%02d:%02d", ((Number) value).intValue() / 3600,
                    ((Number) value).intValue() % 3600 / 60, ((Number) value).intValue() % 60) : toText(value);
        } else if (prop instanceof DateTimeProp) {
            // SimpleDateFormat uses the JVM default time zone, so the text depends on it.
            val = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : toText(value);
        } else if (prop instanceof DateProp) {
            val = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : toText(value);
        } else {
            val = toText(value);
        }
        cell.put("val", val);
        return cell;
    }

    /**
     * 基础资料的显示文本：number、name、id 取对应字段，未指定时为 编码##名称
     */
    private static String basedataText(DynamicObject bd, String subKey) {
        // Example: a record with number D01 and name Sales gives D01##Sales with no subKey, D01
        // for number and Sales for name. Any other subKey is read as a property of that name.
        if (bd == null) {
            return null;
        }
        String numberField = "number";
        String nameField = "name";
        // A base-data type may use other property names for number and name; blank settings fall
        // back to number and name.
        if (bd.getDynamicObjectType() instanceof BasedataEntityType) {
            BasedataEntityType type = (BasedataEntityType) bd.getDynamicObjectType();
            numberField = StringUtils.isBlank(type.getNumberProperty()) ? numberField : type.getNumberProperty();
            nameField = StringUtils.isBlank(type.getNameProperty()) ? nameField : type.getNameProperty();
        }
        if ("id".equals(subKey)) {
            return toText(bd.getPkValue());
        }
        if ("name".equals(subKey)) {
            return bd.getString(nameField);
        }
        if (subKey != null) {
            return bd.getString("number".equals(subKey) ? numberField : subKey);
        }
        return bd.getString(numberField) + "##" + bd.getString(nameField);
    }

    /**
     * Like String.valueOf except that null stays null, BigDecimal is printed without an exponent,
     * and localized strings give their current-language text.
     */
    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }
}
