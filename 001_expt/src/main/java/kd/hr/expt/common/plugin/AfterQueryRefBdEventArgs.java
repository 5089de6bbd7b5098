/*
 * Adds no state of its own; it passes the export context to ExportBaseEventArgs and gives this
 * event a distinct type.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;

/**
 * 引用基础资料查询事件参数
 */
public class AfterQueryRefBdEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterQueryRefBdEventArgs(ExportContext exportContext) {
        super(exportContext);
    }
}
