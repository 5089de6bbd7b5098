/*
 * Builds the header side of an entry export. getEntryFieldCaptions reads the entry's properties
 * through getEntryAllField and turns each eligible field into one or two KeyValue captions, each
 * carrying a FieldHeaderWriterFormat built by caption. Each caption's seq is a running column
 * index from 0, so list order is column order. creatHeaderCell writes a single styled header cell
 * into a streaming sheet, and getSysparam loads the import/export system parameter record on its
 * own.
 */
package kd.hrmp.hies.entry.business;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 分录引出的数据与表头
 */
public class ExportEntryDataHelper {

    /**
     * 在行、列上写表头单元格，行不存在时创建
     */
    public static SXSSFCell creatHeaderCell(String text, int rowIndex, CellStyle style, SXSSFSheet sheet, int col) {
        // An existing row is reused so several header cells can share one row index; a new cell is
        // created at col on every call.
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        SXSSFCell cell = row.createCell(col);
        cell.setCellStyle(style);
        cell.setCellValue(text);
        return cell;
    }

    /**
     * 引入引出系统参数
     */
    public static DynamicObject getSysparam() {
        // The null filter array means the parameter record is loaded without any query condition.
        return BusinessDataServiceHelper.loadSingle("hies_diaesysparam", (QFilter[]) null);
    }

    /**
     * 表单上分录的全部字段，按字段标识
     */
    public static Map<String, IDataEntityProperty> getEntryAllField(IFormView view, String entryKey) {
        // entryKey must name an entity in the form's data entity type; only that entry's own
        // properties are read, not the header entity's.
        EntityType entryType = view.getModel().getDataEntityType().getAllEntities().get(entryKey);
        // LinkedHashMap keeps the metadata order of the properties, and that order becomes the
        // column order of the captions.
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(16);
        for (IDataEntityProperty prop : entryType.getProperties()) {
            fields.put(prop.getName(), prop);
        }
        return fields;
    }

    /**
     * 由分录的字段生成表头列：每个可见字段一列，基础资料按格式为 编码、名称 两列或 编码##名称 一列，
     * 必录字段标题前加 *，日期、时间及多选下拉字段带填写提示
     *
     * @param baseinfoformat 基础资料列格式：number|name|number_name|id
     */
    public static List<KeyValue> getEntryFieldCaptions(IFormView view, String entryKey, String baseinfoformat, Map<String, String> f7formatCfg) {
        List<KeyValue> captions = new ArrayList<>(16);
        int seq = 0;
        for (IDataEntityProperty prop : getEntryAllField(view, entryKey).values()) {
            // Only FieldProp and MulBasedataProp properties that have a display name become
            // columns; all other properties are skipped.
            if (!(prop instanceof FieldProp || prop instanceof MulBasedataProp) || prop.getDisplayName() == null) {
                continue;
            }
            String name = prop.getName();
            String title = prop.getDisplayName().getLocaleValue();
            // The cast to MulBasedataProp is reached only for non-FieldProp properties, which the
            // filter above leaves as MulBasedataProp.
            boolean mustInput = prop instanceof FieldProp ? ((FieldProp) prop).isMustInput() : ((MulBasedataProp) prop).isMustInput();
            // && binds tighter than ||, so single base data other than ItemClassProp, plus all
            // multi base data, take the number/name path. An ItemClassProp falls through to the
            // plain-field path.
            if (prop instanceof BasedataProp && !(prop instanceof ItemClassProp) || prop instanceof MulBasedataProp) {
                // A per-field entry in f7formatCfg overrides baseinfoformat. A field missing from
                // the map, or a null map, uses baseinfoformat.
                String format = f7formatCfg == null ? baseinfoformat : f7formatCfg.getOrDefault(name, baseinfoformat);
                BasedataEntityType bdType = (BasedataEntityType) (prop instanceof BasedataProp ? ((BasedataProp) prop).getComplexType() : ((MulBasedataProp) prop).getComplexType());
                String numberText = displayName(bdType, bdType.getNumberProperty());
                String nameText = displayName(bdType, bdType.getNameProperty());
                // Example: field dept titled Dept with format number gives dept.number, titled
                // Dept plus the number caption and starred if required, and dept.name, which is
                // never starred. Any other format, such as number_name, gives one dept column
                // whose tip is number##name.
                if ("number".equalsIgnoreCase(format)) {
                    captions.add(caption(name + ".number", title + numberText, prop, mustInput, null, seq++));
                    captions.add(caption(name + ".name", title + nameText, prop, false, null, seq++));
                } else if ("name".equalsIgnoreCase(format)) {
                    captions.add(caption(name + ".name", title + nameText, prop, mustInput, null, seq++));
                } else if ("id".equalsIgnoreCase(format)) {
                    captions.add(caption(name + ".id", title, prop, mustInput, null, seq++));
                } else {
                    captions.add(caption(name, title, prop, mustInput, numberText + "##" + nameText, seq++));
                }
                continue;
            }
            // Each tip is a localized template filled with a sample pattern; fields of other types
            // get a null tip.
            String tip = null;
            if (prop instanceof TimeProp) {
                tip = ResManager.loadKDString("时间，示例：%s", HiesEntryRes.ExportEntryDataHelper_0.resId(), "hrmp-hies-entry");
                tip = String.format(tip, "HH:mm:ss");
            } else if (prop instanceof DateTimeProp) {
                tip = ResManager.loadKDString("日期时间，示例：%s", HiesEntryRes.ExportEntryDataHelper_1.resId(), "hrmp-hies-entry");
                tip = String.format(tip, "yyyy-MM-dd HH:mm:ss");
            } else if (prop instanceof DateProp) {
                tip = ResManager.loadKDString("日期，示例：%s", HiesEntryRes.ExportEntryDataHelper_2.resId(), "hrmp-hies-entry");
                tip = String.format(tip, "yyyy-MM-dd");
            } else if (prop instanceof MulComboProp) {
                tip = ResManager.loadKDString("多个选项以‘,’分隔", HiesEntryRes.ExportEntryDataHelper_3.resId(), "hrmp-hies-entry");
            }
            captions.add(caption(name, title, prop, mustInput, tip, seq++));
        }
        return captions;
    }

    /**
     * The header text gets a leading * for required fields, while the format object keeps the
     * plain title. seq becomes the KeyValue's column position.
     */
    private static KeyValue caption(String key, String title, IDataEntityProperty prop, boolean mustInput, String tip, int seq) {
        FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
        format.setProp(prop);
        format.setMustInput(mustInput);
        format.setComment(tip);
        format.setDisplayName(title);
        return new KeyValue(key, mustInput ? "*" + title : title, new Object[]{format}, seq);
    }

    /**
     * Falls back to the property name when the type lacks that property or it has no display name.
     * A null propName yields the text "null" through String.valueOf.
     */
    private static String displayName(EntityType type, String propName) {
        IDataEntityProperty prop = propName == null ? null : type.getProperties().get(propName);
        return prop == null || prop.getDisplayName() == null ? String.valueOf(propName) : prop.getDisplayName().getLocaleValue();
    }
}
