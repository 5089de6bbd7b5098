/*
 * Immutable bundle of what is needed to add one entity's field rows to the template form's field
 * entry: the data model and view, the entity and entry keys, the import and edit flags, the fields
 * that identify records to update, and a map of per-field data. Every field is final and set once
 * in the constructor.
 */
package kd.hr.hies.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 模板字段行构建上下文：向模板表单的字段分录添加一个实体的字段行
 */
public class EntityFieldContext {

    private final IDataModel model;

    private final IFormView view;

    /** 实体编码（实体的主键与编码相同） */
    private final String entity;

    /** 字段分录标识 */
    private final String entryKey;

    private final boolean isImport;

    private final boolean isOpen;

    private final boolean canEdit;

    private final boolean baseCanEdit;

    /** 需更新记录识别字段，逗号分隔 */
    private final String uniqueval;

    /**
     * Outer key to an insertion-ordered inner map; it is held by reference, so changes made by its
     * owner are visible here.
     */
    private final Map<String, LinkedHashMap<String, Object>> dataMap;

    public EntityFieldContext(IDataModel model, IFormView view, String entity, String entryKey,
                              boolean isImport, boolean isOpen, boolean canEdit, boolean baseCanEdit,
                              String uniqueval, Map<String, LinkedHashMap<String, Object>> dataMap) {
        this.model = model;
        this.view = view;
        this.entity = entity;
        this.entryKey = entryKey;
        this.isImport = isImport;
        this.isOpen = isOpen;
        this.canEdit = canEdit;
        this.baseCanEdit = baseCanEdit;
        this.uniqueval = uniqueval;
        this.dataMap = dataMap;
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntity() {
        return entity;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public boolean isImport() {
        return isImport;
    }

    public String getUniqueval() {
        return uniqueval;
    }
}
