/*
 * Carries what is needed to write one base data code-list sheet: the sheet name part, header
 * captions for the number, name and combined columns, and per-column value lists.
 * GenImportTplHeaderWriter.writeHeaderForBaseDataF7 reads the sheet name, the number and name
 * captions and the number and name lists, and falls back to a localized default for a blank
 * caption. Setters store the given lists and map by reference, so later changes by the caller show
 * up here.
 */
package kd.hr.hies.business.export;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 基础资料码表页的写入格式：页名、字段、表头文本及各列的值
 */
public class F7BdWriteFormat {

    private String sheetName;
    private String number;
    private String baseEntityId;
    private int seq;
    private String headNameText;
    private String headNumberText;
    private String headNumberAndNameText;
    /**
     * Read in parallel with numberValList by index; when this list is shorter, the missing names
     * are written as null.
     */
    private List<String> nameValList;
    /**
     * Drives the row loop in writeHeaderForBaseDataF7, one sheet row per index except where both
     * number and name are empty; if either list is null the sheet gets only its header row.
     */
    private List<String> numberValList;
    private List<String> numberAndNameValList;
    /**
     * A LinkedHashMap, so extra columns keep the order in which they were put in.
     */
    private LinkedHashMap<String, List<Object>> extColMap;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getHeadNameText() {
        return headNameText;
    }

    public void setHeadNameText(String headNameText) {
        this.headNameText = headNameText;
    }

    public String getHeadNumberText() {
        return headNumberText;
    }

    public void setHeadNumberText(String headNumberText) {
        this.headNumberText = headNumberText;
    }

    public String getHeadNumberAndNameText() {
        return headNumberAndNameText;
    }

    public void setHeadNumberAndNameText(String headNumberAndNameText) {
        this.headNumberAndNameText = headNumberAndNameText;
    }

    public List<String> getNameValList() {
        return nameValList;
    }

    public void setNameValList(List<String> nameValList) {
        this.nameValList = nameValList;
    }

    public List<String> getNumberValList() {
        return numberValList;
    }

    public void setNumberValList(List<String> numberValList) {
        this.numberValList = numberValList;
    }

    public List<String> getNumberAndNameValList() {
        return numberAndNameValList;
    }

    public void setNumberAndNameValList(List<String> numberAndNameValList) {
        this.numberAndNameValList = numberAndNameValList;
    }

    public LinkedHashMap<String, List<Object>> getExtColMap() {
        return extColMap;
    }

    public void setExtColMap(LinkedHashMap<String, List<Object>> extColMap) {
        this.extColMap = extColMap;
    }
}
