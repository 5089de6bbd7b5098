/*
 * Event payload holding the export context after initialization. The field is transient, so it is
 * not serialized and reads null after deserialization.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 初始化上下文后事件的载体：引擎为每个插件由它生成 AfterInitContextArgs
 */
public class AfterInitContextDto extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient ExportContext exportContext;

    public AfterInitContextDto(ExportContext exportContext) {
        this.exportContext = exportContext;
    }

    public ExportContext getExportContext() {
        return exportContext;
    }
}
