/*
 * Base for export plug-in events: keeps the export context and passes an extension-parameter
 * string to the parent class.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 引出插件事件参数基类
 */
public class ExportBaseEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the context is not serialized with the arguments.
     */
    private transient ExportContext exportContext;

    public ExportBaseEventArgs(String extParams) {
        super(extParams);
    }

    public ExportBaseEventArgs(ExportContext exportContext) {
        // The parameter comes from the "extParam" entry of the context's ext option; a null
        // context or null option map gives null instead of an exception.
        super(exportContext == null || exportContext.getExtOption() == null ? null
                : (String) exportContext.getExtOption().get("extParam"));
        this.exportContext = exportContext;
    }

    public ExportContext getExportContext() {
        return exportContext;
    }
}
