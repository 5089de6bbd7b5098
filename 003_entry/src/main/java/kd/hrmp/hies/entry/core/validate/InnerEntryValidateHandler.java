/*
 * Gives entry-import system validators two things: the spreadsheet column for a field key, and the
 * key used to match an imported base-data value against base data loaded from the database. Both
 * getPutWhereKey overloads and getFieldKey pick their property through getKeyProp. The imported
 * JSON value, the loaded record and the cell's field key therefore all use the same property.
 * Column lookups read the import context, reached through the validate params.
 */
package kd.hrmp.hies.entry.core.validate;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.constant.BaseInfoFormatConstant;
import kd.hr.impt.common.util.ImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 系统校验器基类：按单元格定位列、按引入格式取基础资料的匹配键
 */
public abstract class InnerEntryValidateHandler extends AbstractEntryValidateHandler {

    /**
     * 字段标识所在的列字母；"org.number" 没有单独的列时取 "org" 的列
     */
    public String getCellIndex(String fieldKey) {
        Map<String, String> cellIndexes = getImportContext().getCellIndexOfEntities();
        String cellIndex = cellIndexes.get(fieldKey);
        // Null when neither the full key nor its level-one key has a column.
        return cellIndex != null ? cellIndex : cellIndexes.get(ImportUtil.getLevelOneKey(fieldKey));
    }

    /**
     * 列字母对应的列名
     */
    public String getCellName(String cellIndex) {
        return cellIndex == null ? null : getImportContext().getCellNameIndexOfEntities().get(cellIndex);
    }

    /**
     * 引入的基础资料取值的匹配键：名称格式取名称，id 格式取 id，其余取编码
     */
    public Object getPutWhereKey(JSONObject baseDataJson, String format, Map<String, Object> mainProp) {
        String prop = getKeyProp(format, mainProp);
        // Null when the JSON holds nothing under the chosen property; otherwise getString returns
        // the value as text.
        return baseDataJson.get(prop) == null ? null : baseDataJson.getString(prop);
    }

    /**
     * 查到的基础资料的匹配键，与引入取值的匹配键取法相同
     */
    public Object getPutWhereKey(DynamicObject dy, String customKey, String format, Map<String, Object> mainProp) {
        String prop = getKeyProp(format, mainProp);
        Object value = dy.get(prop);
        // A base-data reference contributes its primary key, and any other value contributes its
        // string form, with customKey prepended. For example, customKey "k" and number "A01" give
        // "kA01". The result is null when the property is empty.
        return value == null ? null : customKey + (value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : dy.getString(prop));
    }

    /**
     * 单元格对应的字段标识，如 "org.number"
     */
    public String getFieldKey(String prop, String format, Map<String, Object> mainProp) {
        // Example: prop "org" with the name format and a mainProp lacking "name" gives "org.name".
        return prop + '.' + getKeyProp(format, mainProp);
    }

    private String getKeyProp(String format, Map<String, Object> mainProp) {
        // The ID format ignores mainProp. The name format reads mainProp's "name" entry, and any
        // other format (null included) reads "number". If mainProp is null or lacks the entry, the
        // literal key is used. For example, a null format with mainProp {number: "code"} yields
        // "code".
        if (BaseInfoFormatConstant.ID.equalsIgnoreCase(format)) {
            return "id";
        }
        String key = BaseInfoFormatConstant.NAME.equalsIgnoreCase(format) ? "name" : "number";
        Object prop = mainProp == null ? null : mainProp.get(key);
        return prop == null ? key : (String) prop;
    }

    private EntryImportContext getImportContext() {
        return getDataValidateParams().getImportStarter().getImportContext();
    }
}
