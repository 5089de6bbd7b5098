/*
 * Carries one bill read from an import sheet: the owning entity, its parsed JSON data, the sheet
 * and row range it came from, its position among the bills, an operation type and a primary key.
 * It is a plain serializable holder. Each instance field has a getter and a setter, and nothing
 * here checks the values.
 */
package kd.hr.impt.common.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * 引入的一张单据数据：解析出的数据及其在 Excel 中的行范围
 */
public class ImportBillData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mainEntityId;
    private JSONObject data;
    private String sheetName;
    private int billIndex;
    private int startIndex;
    private int endIndex;
    /**
     * Neither constructor sets this, so it stays null until setOpType is called.
     */
    private String opType;
    private Object pkId;

    /**
     * Leaves every reference field null and every index 0 until the setters fill them in.
     */
    public ImportBillData() {
    }

    /**
     * Sets every field except opType.
     */
    public ImportBillData(String mainEntityId, JSONObject data, String sheetName, int billIndex, int startIndex,
                          int endIndex, Object pkId) {
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.sheetName = sheetName;
        this.billIndex = billIndex;
        // Start and end are stored as given; nothing checks that start does not exceed end.
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.pkId = pkId;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
