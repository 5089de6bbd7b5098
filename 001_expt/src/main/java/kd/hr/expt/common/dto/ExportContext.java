/*
 * Holds the shared state of one export run: request context, template and system parameter
 * records, file and export settings, plugin instances, selected primary keys, list filters and
 * views, progress counters and stop flags. It is a plain bean, with no logic beyond the counter
 * updates and the bill list fallback. Fields marked with both JsonIgnore and JSONField(serialize =
 * false) hold runtime objects and are left out when Jackson or fastjson serializes the context.
 * The ids, names, file settings, counters and flags are written out. The counters and stop flags
 * use atomic or volatile fields so several threads can read and update them.
 */
package kd.hr.expt.common.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.HRExportPlugin;

/**
 * 导出全局上下文对象
 */
public class ExportContext {
    /**
     * The request context lives only in memory, so a context rebuilt from its JSON has no request
     * context until setRc is called again.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private RequestContext rc;
    /**
     * Defaults to false. The accessors drop the is prefix, so bean-based JSON names this property
     * recoveryTask, in the same way as currentList and fillParent.
     */
    private boolean isRecoveryTask = false;
    private Long tplPkid;
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject tpl;
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject sysParam;
    private String exportModle;
    private String exportType;
    /**
     * Starts as true, unlike the other boolean flags here, which start as false.
     */
    private boolean isCurrentList = true;
    private boolean serialModel = false;
    private boolean isFillParent = false;
    private String fileType;
    private String fileName;
    private String filePath;
    @JsonIgnore
    @JSONField(serialize = false)
    private List<HRExportPlugin> userPluginInstances = new LinkedList();
    private ExportLog exportLog;
    @JsonIgnore
    @JSONField(serialize = false)
    private List<Object> allPkIds;
    private Map<String, Object> byListParam;
    private boolean existSeq;
    private boolean existFSeq;
    /**
     * A plain int that addTotalBillCount raises with an ordinary +=, unlike finishedBillCount,
     * which goes through an AtomicInteger.
     */
    private int totalBillCount;
    /**
     * Starts at zero, and addFinishedBillCount updates it atomically. The field itself is volatile
     * because setFinishedBillCount can swap in a whole new AtomicInteger, and readers must see the
     * new instance.
     */
    private volatile AtomicInteger finishedBillCount = new AtomicInteger(0);
    private Long taskPkId;
    private String pwdport;
    private Map<String, Object> extOption;
    private String appId;
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;
    private String pageId;
    private String mainFormId;
    private String queryEntityId;
    @JsonIgnore
    @JSONField(serialize = false)
    private MainEntityType mainEntityType;
    @JsonIgnore
    @JSONField(serialize = false)
    private QueryEntityType tplQueryEntityType;
    @JsonIgnore
    @JSONField(serialize = false)
    private QFilter[] listFilters;
    @JsonIgnore
    @JSONField(serialize = false)
    private BillList billList;
    @JsonIgnore
    @JSONField(serialize = false)
    private BillList billListClone;
    /**
     * Both stop flags are volatile, so a value set by one thread is seen by the next read in any
     * other thread. They start as false and change only through their setters.
     */
    private volatile boolean userHasTerminator = false;
    private volatile boolean sysTerminator = false;
    @JsonIgnore
    @JSONField(serialize = false)
    private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap(16);

    public ExportContext() {
    }

    public RequestContext getRc() {
        return this.rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    /**
     * Returns the live map, not a copy, so entries added through one reference are visible to
     * every holder of this context.
     */
    public ConcurrentHashMap<String, Object> getCustomParams() {
        return this.customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    public boolean isRecoveryTask() {
        return this.isRecoveryTask;
    }

    public void setRecoveryTask(boolean recoveryTask) {
        this.isRecoveryTask = recoveryTask;
    }

    public boolean isFillParent() {
        return this.isFillParent;
    }

    public void setFillParent(boolean fillParent) {
        this.isFillParent = fillParent;
    }

    public Long getTplPkid() {
        return this.tplPkid;
    }

    public void setTplPkid(Long tplPkid) {
        this.tplPkid = tplPkid;
    }

    public DynamicObject getTpl() {
        return this.tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public String getExportModle() {
        return this.exportModle;
    }

    public void setExportModle(String exportModle) {
        this.exportModle = exportModle;
    }

    public String getFileType() {
        return this.fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public List<HRExportPlugin> getUserPluginInstances() {
        return this.userPluginInstances;
    }

    public void setUserPluginInstances(List<HRExportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public ExportLog getExportLog() {
        return this.exportLog;
    }

    public void setExportLog(ExportLog exportLog) {
        this.exportLog = exportLog;
    }

    public List<Object> getAllPkIds() {
        return this.allPkIds;
    }

    public void setAllPkIds(List<Object> allPkIds) {
        this.allPkIds = allPkIds;
    }

    public Map<String, Object> getByListParam() {
        return this.byListParam;
    }

    public void setByListParam(Map<String, Object> byListParam) {
        this.byListParam = byListParam;
    }

    /**
     * Replaces the counter object itself. Code that kept the old instance from
     * getFinishedBillCount keeps counting on it, and those counts no longer show here.
     */
    public void setFinishedBillCount(AtomicInteger finishedBillCount) {
        this.finishedBillCount = finishedBillCount;
    }

    public int getTotalBillCount() {
        return this.totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public AtomicInteger getFinishedBillCount() {
        return this.finishedBillCount;
    }

    public boolean isSerialModel() {
        return this.serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Long getTaskPkId() {
        return this.taskPkId;
    }

    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }

    public Map<String, Object> getExtOption() {
        return this.extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public IFormView getFormView() {
        return this.formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getMainFormId() {
        return this.mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public String getQueryEntityId() {
        return this.queryEntityId;
    }

    public void setQueryEntityId(String queryEntityId) {
        this.queryEntityId = queryEntityId;
    }

    public MainEntityType getMainEntityType() {
        return this.mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public QueryEntityType getTplQueryEntityType() {
        return this.tplQueryEntityType;
    }

    public void setTplQueryEntityType(QueryEntityType tplQueryEntityType) {
        this.tplQueryEntityType = tplQueryEntityType;
    }

    public String getPageId() {
        return this.pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * getAndAdd applies concurrent calls without losing any: calls adding 3 and 4 from two threads
     * raise the counter by 7. A negative count lowers it.
     */
    public void addFinishedBillCount(int count) {
        this.finishedBillCount.getAndAdd(count);
    }

    public void addTotalBillCount(int count) {
        this.totalBillCount += count;
    }

    public BillList getBillList() {
        return this.billList;
    }

    public void setBillList(BillList billList) {
        this.billList = billList;
    }

    /**
     * Returns the clone when one is set and the original billList otherwise, so the result is null
     * only when both are unset.
     */
    public BillList getBillListClone() {
        if (this.billListClone == null) {
            return this.billList;
        } else {
            return this.billListClone;
        }
    }

    /**
     * Setting null here makes getBillListClone fall back to billList again.
     */
    public void setBillListClone(BillList billListClone) {
        this.billListClone = billListClone;
    }

    public String getExportType() {
        return this.exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public String getPwdport() {
        return this.pwdport;
    }

    public void setPwdport(String pwdport) {
        this.pwdport = pwdport;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public DynamicObject getSysParam() {
        return this.sysParam;
    }

    public void setSysParam(DynamicObject sysParam) {
        this.sysParam = sysParam;
    }

    public boolean isUserHasTerminator() {
        return this.userHasTerminator;
    }

    public void setUserHasTerminator(boolean userHasTerminator) {
        this.userHasTerminator = userHasTerminator;
    }

    public boolean isSysTerminator() {
        return this.sysTerminator;
    }

    public void setSysTerminator(boolean sysTerminator) {
        this.sysTerminator = sysTerminator;
    }

    public boolean isExistSeq() {
        return this.existSeq;
    }

    public void setExistSeq(boolean existSeq) {
        this.existSeq = existSeq;
    }

    public boolean isExistFSeq() {
        return this.existFSeq;
    }

    public void setExistFSeq(boolean existFSeq) {
        this.existFSeq = existFSeq;
    }

    public boolean isCurrentList() {
        return this.isCurrentList;
    }

    public void setCurrentList(boolean currentList) {
        this.isCurrentList = currentList;
    }

    public QFilter[] getListFilters() {
        return this.listFilters;
    }

    public void setListFilters(QFilter[] listFilters) {
        this.listFilters = listFilters;
    }
}
