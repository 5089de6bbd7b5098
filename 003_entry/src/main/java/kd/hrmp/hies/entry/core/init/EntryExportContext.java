/*
 * Holds the settings of one entry export: the task, entity and entry being exported, the template
 * type, page and custom parameters, the base-data column formats and the user export plugins, all
 * read and written through plain getters and setters. The class is Serializable, but the form
 * view, request context and plugin instances are transient, so after deserialization those three
 * are null and must be set again before use. The maps start empty, while displayBdSheets has no
 * initial value.
 */
package kd.hrmp.hies.entry.core.init;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

/**
 * 分录引出上下文：引出的表单、分录、任务、用户插件及基础资料格式
 */
public class EntryExportContext implements Serializable {

    /**
     * Fixed at 1, so a serialized context is checked only against this value and not against the
     * current field layout.
     */
    private static final long serialVersionUID = 1L;

    private String taskId;
    private String entityId;
    private String entryKey;
    private String tplType;
    /**
     * Transient: a form view is not carried through serialization, so a deserialized context
     * returns null here until setFormView is called.
     */
    private transient IFormView formView;
    private transient RequestContext rc;
    /**
     * The three parameter maps start empty; each setter replaces the whole map object, so a caller
     * still holding the old map no longer affects this context.
     */
    private Map<String, Object> pageParams = new HashMap<>(4);
    private Map<String, Object> customParams = new HashMap<>(4);
    private Map<String, Object> extOption = new HashMap<>(4);
    /**
     * 基础资料列的默认格式：number|name|number_name|id
     */
    private String defaultBaseinfoformat = "number";
    /**
     * 各基础资料字段的格式，按字段标识
     */
    private Map<String, String> f7formatCfg = new HashMap<>(4);
    /**
     * 需要单独生成码表页的基础资料字段
     */
    private Set<String> displayBdSheets;
    /**
     * Transient like the form view, so plugin instances must be created again after
     * deserialization.
     */
    private transient List<HREntryExportPlugin> userPluginInstances;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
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

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public Map<String, Object> getPageParams() {
        return pageParams;
    }

    public void setPageParams(Map<String, Object> pageParams) {
        this.pageParams = pageParams;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public String getDefaultBaseinfoformat() {
        return defaultBaseinfoformat;
    }

    public void setDefaultBaseinfoformat(String defaultBaseinfoformat) {
        this.defaultBaseinfoformat = defaultBaseinfoformat;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    /**
     * Passing null here makes getF7formatCfg return null instead of an empty map.
     */
    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    /**
     * Unlike the maps, this set is null until setDisplayBdSheets is called, so readers must handle
     * null.
     */
    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        this.displayBdSheets = displayBdSheets;
    }

    public List<HREntryExportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HREntryExportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }
}
