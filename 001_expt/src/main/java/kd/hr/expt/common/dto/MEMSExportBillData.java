/*
 * Carries one record of one entity. ExportByTplWriter writes it to that entity's own sheet and
 * skips it when the record is null.
 */
package kd.hr.expt.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多实体多页签引出：一个实体的一条数据，写到该实体的页签
 */
public class MEMSExportBillData extends BaseExportBillData {

    private static final long serialVersionUID = 1L;

    private DynamicObject data;

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }
}
