/*
 * Carries the result of a reference base-data query to entry plugins. The constructors fill the
 * shared base arguments from explicit values or from an import or export context. The caller then
 * sets the base-data name and the returned rows so that plugins can read or replace them.
 */
package kd.hrmp.hies.entry.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 分录查询引用基础资料后事件参数
 */
public class EntryBaseAfterQueryRefBdEventArgs extends EntryAbstractEventArgs {

    private static final long serialVersionUID = -6724454663567884896L;

    /**
     * The five-argument form passes no custom params or model to the base class.
     */
    public EntryBaseAfterQueryRefBdEventArgs(String extParams, String entityId, String entryKey,
                                             IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public EntryBaseAfterQueryRefBdEventArgs(EntryImportContext importContext) {
        // The import context supplies its main form id as the entity id, where the export
        // constructor uses the context's entity id. The extParam option is cast to String, so a
        // value of another type throws ClassCastException. The form view must be non-null because
        // its model is read here.
        super((String) importContext.getExtOption().get("extParam"), importContext.getCustomParams(),
                importContext.getMainFormId(), importContext.getEntryKey(),
                importContext.getFormView(), importContext.getFormView().getModel(),
                importContext.getTplType());
    }

    public EntryBaseAfterQueryRefBdEventArgs(EntryExportContext expStarter) {
        super((String) expStarter.getExtOption().get("extParam"), expStarter.getCustomParams(),
                expStarter.getEntityId(), expStarter.getEntryKey(),
                expStarter.getFormView(), expStarter.getFormView().getModel(),
                expStarter.getTplType());
    }

    // 引用基础资料的名称
    private String baseDataName;
    // 查询返回的基础资料
    private DynamicObject[] datas;

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    /**
     * Returns whatever array was last set, which may be null before the query has run or after a
     * plugin clears it.
     */
    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
