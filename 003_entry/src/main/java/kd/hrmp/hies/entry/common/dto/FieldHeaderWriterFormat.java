/*
 * Mutable holder for one template column's header: the backing property, the required flag, input
 * type, cell comment, number format, dropdown values, and base-data and display details. A header
 * builder fills it and a writer reads it back. In ExportEntryDataHelper only the property,
 * required flag, comment and display name are set, and the other fields stay null.
 */
package kd.hrmp.hies.entry.common.dto;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 分录模板一列的表头信息：字段、必录、录入类型、批注、下拉值等
 */
public class FieldHeaderWriterFormat {

    private IDataEntityProperty prop;
    /**
     * Mirrors the required flag that also decides the * prefix on the caption text.
     */
    private boolean mustInput;
    /**
     * id|pid|varchar|decimal|time|date|datetime|boolean|dropdownList|basedata|flex|largetext|multilang
     */
    private String inputType;
    /**
     * Hint for the header cell, such as a date pattern example; null when the field has none.
     */
    private String comment;
    /**
     * Number format settings as a key/value map; this class does not define its keys.
     */
    private Map<String, Object> decimalFormat;
    /**
     * Allowed values for a dropdown column.
     */
    private List<String> dropdownValues;
    private String propType;
    private String bdEntityName;
    private String imptattr;
    /**
     * Column title without the required-field * prefix.
     */
    private String displayName;
    private String entityDescription;

    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Map<String, Object> getDecimalFormat() {
        return decimalFormat;
    }

    public void setDecimalFormat(Map<String, Object> decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    public List<String> getDropdownValues() {
        return dropdownValues;
    }

    public void setDropdownValues(List<String> dropdownValues) {
        this.dropdownValues = dropdownValues;
    }

    public String getPropType() {
        return propType;
    }

    public void setPropType(String propType) {
        this.propType = propType;
    }

    public String getBdEntityName() {
        return bdEntityName;
    }

    public void setBdEntityName(String bdEntityName) {
        this.bdEntityName = bdEntityName;
    }

    public String getImptattr() {
        return imptattr;
    }

    public void setImptattr(String imptattr) {
        this.imptattr = imptattr;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEntityDescription() {
        return entityDescription;
    }

    public void setEntityDescription(String entityDescription) {
        this.entityDescription = entityDescription;
    }
}
