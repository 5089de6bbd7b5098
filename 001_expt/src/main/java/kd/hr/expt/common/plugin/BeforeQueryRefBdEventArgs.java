/*
 * Adds no fields: plug-ins reach the export context and extension parameter only through the base
 * class.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;

/**
 * 引用基础资料查询事件参数
 */
public class BeforeQueryRefBdEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeQueryRefBdEventArgs(ExportContext exportContext) {
        super(exportContext);
    }
}
