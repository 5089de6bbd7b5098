/*
 * Carries the parameters of a reference base-data query during entry import, before the query
 * runs. Plugins can read or change the entity, the select fields, the filters and the sort string.
 * The code that runs the query is expected to read these values back afterwards. The constructors
 * only fill the shared import base arguments, so every query-specific field starts unset.
 */
package kd.hrmp.hies.entry.common.plugin;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.plugin.impt.EntryImportBaseEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

public class EntryBaseBeforeQueryRefBdEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 2273555747549631541L;

    // 查询的实体
    private String entityId;
    private String fieldId;
    // 基础资料名称
    private String baseDataName;

    private Set<String> selectFields;

    // 过滤条件
    private QFilter[] filters;

    private String orderbys;

    /**
     * Defaults to false and stays false unless setImportInvoke is called, which lets plugins tell
     * import-time queries apart from other callers.
     */
    private boolean isImportInvoke = false;

    public EntryBaseBeforeQueryRefBdEventArgs(String extParams, String entityId, String entryKey,
                                              IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public EntryBaseBeforeQueryRefBdEventArgs(EntryImportContext context) {
        super(context);
    }

    /**
     * Reads only this class's own entityId field, so the result is whatever setEntityId last
     * stored here, not the entity id given to the constructor.
     */
    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    /**
     * Returns the live array, so a plugin may edit its elements in place or replace the whole
     * array through setFilters.
     */
    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }

    /**
     * The sort order is one string rather than a list of fields.
     */
    public String getOrderbys() {
        return orderbys;
    }

    public void setOrderbys(String orderbys) {
        this.orderbys = orderbys;
    }
}
