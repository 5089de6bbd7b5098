/*
 * Base argument passed to entry import and export plug-in events. It carries the extension
 * parameters, custom parameters, entity id, entry key, template type, form view and data model.
 * formView and model are transient, so a serialized copy keeps only the string and map fields.
 * entityId is the only value that can change after construction.
 */
package kd.hrmp.hies.entry.common.plugin;

import java.io.Serializable;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 分录引入引出插件事件参数基类
 */
public class EntryAbstractEventArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extParams;
    private Map<String, Object> customParams;
    private String entityId;
    private String entryKey;
    private transient IFormView formView;
    private transient IDataModel model;
    private String tplType;

    public EntryAbstractEventArgs(String extParams, String entityId, String entryKey, IFormView formView,
                                  String tplType) {
        // The short form takes the model from the view, leaves it null when there is no view, and
        // sets no custom parameters.
        this(extParams, null, entityId, entryKey, formView, formView == null ? null : formView.getModel(), tplType);
    }

    public EntryAbstractEventArgs(String extParams, Map<String, Object> customParams, String entityId, String entryKey,
                                  IFormView formView, IDataModel model, String tplType) {
        this.extParams = extParams;
        this.customParams = customParams;
        this.entityId = entityId;
        this.entryKey = entryKey;
        this.formView = formView;
        this.model = model;
        this.tplType = tplType;
    }

    public String getExtParams() {
        return extParams;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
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

    public IFormView getFormView() {
        return formView;
    }

    public IDataModel getModel() {
        return model;
    }

    public String getTplType() {
        return tplType;
    }
}
