/*
 * Holds the filter array and order-by string that plug-ins may read or replace before primary keys
 * are queried. Both start null, and HisModelComHRExptPlugin treats a null filter array as empty
 * when it appends its condition.
 */
package kd.hr.expt.common.plugin;

import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.dto.ExportContext;

/**
 * 查询主键前事件参数
 */
public class BeforeQueryPrimaryKeysEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    private QFilter[] qFilters;

    private String orderby;

    public BeforeQueryPrimaryKeysEventArgs(ExportContext exportContext) {
        super(exportContext);
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
}
