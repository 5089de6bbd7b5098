/*
 * Carries the parameters, working state and counters of one entry import task, which the parser
 * and validate runnables and the reporter reach through the starter. The counters are
 * AtomicIntegers, so concurrent threads can add to them without locking; the other fields are
 * plain and have no synchronization. The import log is created with the context and cannot be
 * replaced. Maps and lists start empty; most have setters that swap the whole collection, while
 * bdFieldMainPropName, mergeCellList and extOption can only be filled in place through their
 * getters.
 */
package kd.hrmp.hies.entry.core.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.util.CellRangeAddress;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 分录引入上下文：一次引入任务的参数、状态和计数
 */
public class EntryImportContext {

    /** 基础资料字段 -> {"number": 编码属性, "name": 名称属性} */
    Map<String, Map<String, Object>> bdFieldMainPropName = new HashMap<>();

    private String taskid;
    private MainEntityType entityType;
    private String entryKey;
    private String entryName;
    private String mainFormId;
    private String sheetName;
    private String serviceAppId;
    private String fileName;
    private String fileLocalPath;
    private String tplType;
    private IFormView formView;
    /**
     * Keyed by field identifier; EntryFieldTypeValidator walks this map to choose which keys of
     * each row to convert, so a field missing here stays as raw cell text.
     */
    private Map<String, IDataEntityProperty> entryAllFields = new HashMap<>();
    /**
     * Final and created with the context, so every stage writes its row errors into the same log.
     */
    private final ImportLog importLog = new ImportLog();

    /**
     * finishedBillCount backs getFinishedRowCount and parserCount backs getTotalRowCount; the two
     * bill counters are handed out as AtomicInteger objects that callers update directly, while
     * the other three change only through the add methods.
     */
    private final AtomicInteger finishedBillCount = new AtomicInteger(0);
    private final AtomicInteger successBillCount = new AtomicInteger(0);
    private final AtomicInteger finishedImportCount = new AtomicInteger(0);
    private final AtomicInteger totalBillCount = new AtomicInteger(0);
    private final AtomicInteger parserCount = new AtomicInteger(0);

    private Thread mainTread;
    private boolean allowDisableData;
    private boolean hasErrorRow;
    /**
     * Default 5; the parser and validate stages log a task-level failure at startRowNum + 1, so
     * with the default such an error is reported on row 6.
     */
    private int startRowNum = 5;
    private Map<String, String> cellIndexOfEntities = new HashMap<>();
    private Map<String, String> cellNameIndexOfEntities = new HashMap<>();
    /**
     * Has no setter; EntryParser adds the merged regions found by the sheet handler after a
     * successful parse, so it stays empty if parsing throws.
     */
    private Map<String, List<CellRangeAddress>> mergeCellList = new HashMap<>();
    /**
     * Passed unchanged into EntryDataValidateParams when the validate stage starts, so later
     * replacement through the setter is not seen by that run.
     */
    private JSONObject tplFieldDefValue = new JSONObject();
    private String errorFileForErrorData;

    private List<HREntryImportPlugin> userPluginInstances = new ArrayList<>();
    private List<String> uniqueFields = new ArrayList<>();
    private Map<String, String> f7formatCfg = new HashMap<>();
    /**
     * Field keys listed here are skipped by EntryFieldTypeValidator and keep their raw text; that
     * validator also tolerates this set being null.
     */
    private Set<String> ignoreValidateField = new HashSet<>();
    private Map<String, Object> extOption = new HashMap<>();
    /**
     * The validate stage reads the validateHandlers entry from this map to build user validators.
     */
    private Map<String, Object> customParams = new HashMap<>();

    public Map<String, Map<String, Object>> getBdFieldMainPropName() {
        return bdFieldMainPropName;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Map<String, IDataEntityProperty> getEntryAllFields() {
        return entryAllFields;
    }

    public void setEntryAllFields(Map<String, IDataEntityProperty> entryAllFields) {
        this.entryAllFields = entryAllFields;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public AtomicInteger getFinishedBillCount() {
        return finishedBillCount;
    }

    public AtomicInteger getSuccessBillCount() {
        return successBillCount;
    }

    /**
     * Returns a snapshot int; the counter can keep growing after the call.
     */
    public int getFinishedImportCount() {
        return finishedImportCount.get();
    }

    public void addImportCount() {
        finishedImportCount.incrementAndGet();
    }

    public int getTotalBillCount() {
        return totalBillCount.get();
    }

    /**
     * Adds the given amount atomically, so several threads can report their bill counts without
     * losing updates.
     */
    public void addTotalBillCount(int count) {
        totalBillCount.addAndGet(count);
    }

    /** 解析出的数据行数 */
    public int getTotalRowCount() {
        // Reads the counter that addParserCount increments, once per parsed row by the name given
        // here.
        return parserCount.get();
    }

    public void addParserCount() {
        parserCount.incrementAndGet();
    }

    /** 已校验完成的行数 */
    public int getFinishedRowCount() {
        // Reads finishedBillCount, the same counter that getFinishedBillCount exposes for direct
        // updates.
        return finishedBillCount.get();
    }

    public void setMainTread(Thread mainTread) {
        this.mainTread = mainTread;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public boolean isHasErrorRow() {
        return hasErrorRow;
    }

    public void setHasErrorRow(boolean hasErrorRow) {
        this.hasErrorRow = hasErrorRow;
    }

    public int getStartRowNum() {
        return startRowNum;
    }

    public void setStartRowNum(int startRowNum) {
        this.startRowNum = startRowNum;
    }

    public Map<String, String> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public void setCellIndexOfEntities(Map<String, String> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    public Map<String, String> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    public void setCellNameIndexOfEntities(Map<String, String> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public Map<String, List<CellRangeAddress>> getMergeCellList() {
        return mergeCellList;
    }

    /** 模板默认值：实体标识 -> {字段: 默认值} */
    public JSONObject getTplFieldDefValue() {
        return tplFieldDefValue;
    }

    public void setTplFieldDefValue(JSONObject tplFieldDefValue) {
        this.tplFieldDefValue = tplFieldDefValue;
    }

    public String getErrorFileForErrorData() {
        return errorFileForErrorData;
    }

    public void setErrorFileForErrorData(String errorFileForErrorData) {
        this.errorFileForErrorData = errorFileForErrorData;
    }

    public List<HREntryImportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HREntryImportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(List<String> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    public Set<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(Set<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    /**
     * No setter: options can only be added to or removed from this existing map.
     */
    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
