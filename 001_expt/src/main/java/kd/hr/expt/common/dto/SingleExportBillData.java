/*
 * Wraps a single DynamicObject bill record on top of BaseExportBillData. The data field is null
 * until setData is called.
 */
package kd.hr.expt.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

public class SingleExportBillData extends BaseExportBillData {
    private static final long serialVersionUID = -4395186627115718608L;
    private DynamicObject data;

    public SingleExportBillData() {
    }

    public DynamicObject getData() {
        return this.data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }
}
