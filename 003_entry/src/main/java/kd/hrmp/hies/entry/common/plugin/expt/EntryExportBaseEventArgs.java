/*
 * Base for export event arguments: it fills the shared plugin event fields from an export context
 * and keeps that context for plugins to reach. The extension parameter is taken from the context's
 * extOption map under "extParam". The data model is the form view's model, or null when there is
 * no view.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

/**
 * 分录引出插件事件参数基类
 */
public class EntryExportBaseEventArgs extends EntryAbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private transient EntryExportContext exportContext;

    public EntryExportBaseEventArgs(EntryExportContext exportContext) {
        super((String) exportContext.getExtOption().get("extParam"), exportContext.getCustomParams(),
                exportContext.getEntityId(), exportContext.getEntryKey(), exportContext.getFormView(),
                exportContext.getFormView() == null ? null : exportContext.getFormView().getModel(),
                exportContext.getTplType());
        this.exportContext = exportContext;
    }

    public EntryExportContext getExportContext() {
        return exportContext;
    }
}
