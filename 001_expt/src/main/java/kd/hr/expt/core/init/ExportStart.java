package kd.hr.expt.core.init;

import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.core.monitor.Monitor;

/**
 * 引出执行
 */
public class ExportStart {

    private final ExportContext exportContext;

    private Monitor monitor;

    public ExportStart(ExportContext exportContext) {
        this.exportContext = exportContext;
    }

    public ExportContext getExportContext() {
        return exportContext;
    }

    public Monitor getMonitor() {
        return monitor;
    }
}
