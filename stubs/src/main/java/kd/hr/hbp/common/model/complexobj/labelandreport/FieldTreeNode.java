// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.ArrayList;
import java.util.List;

/** A node of an entity's field tree: number is "field" on the head and "entry.field" in an entry. */
public class FieldTreeNode {
    private String number;
    private String fieldAlias;
    private Object name;
    private String valueType;
    private String baseDataNum;
    private String enumEntityNum;
    private Boolean entryField = Boolean.FALSE;
    private List<FieldTreeNode> children = new ArrayList<>();

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public Object getName() { return name; }
    public void setName(Object name) { this.name = name; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getBaseDataNum() { return baseDataNum; }
    public void setBaseDataNum(String baseDataNum) { this.baseDataNum = baseDataNum; }
    public String getEnumEntityNum() { return enumEntityNum; }
    public Boolean getEntryField() { return entryField; }
    public void setEntryField(Boolean entryField) { this.entryField = entryField; }
    public List<FieldTreeNode> getChildren() { return children; }
    public void setChildren(List<FieldTreeNode> children) { this.children = children; }
}
