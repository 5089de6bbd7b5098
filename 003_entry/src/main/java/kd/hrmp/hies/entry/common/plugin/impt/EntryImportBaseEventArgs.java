/*
 * Base for import event arguments, with two constructors. The plain-value constructor fills only
 * the shared fields and leaves the context null. The context constructor also passes the custom
 * parameters and the form view's model, which is null without a view. It takes the extension
 * parameter from extOption under "extParam" and uses the main form id as the entity id.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 分录引入插件事件参数基类
 */
public class EntryImportBaseEventArgs extends EntryAbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private transient EntryImportContext importContext;

    public EntryImportBaseEventArgs(String extParams, String entityId, String entryKey, IFormView formView,
                                    String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public EntryImportBaseEventArgs(EntryImportContext importContext) {
        super((String) importContext.getExtOption().get("extParam"), importContext.getCustomParams(),
                importContext.getMainFormId(), importContext.getEntryKey(), importContext.getFormView(),
                importContext.getFormView() == null ? null : importContext.getFormView().getModel(),
                importContext.getTplType());
        this.importContext = importContext;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }
}
