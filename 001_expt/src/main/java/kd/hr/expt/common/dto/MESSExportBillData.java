/*
 * Holds one bill as entity id to records. ExportByTplWriter spreads the arrays over rows, using
 * the longest array as that bill's row count.
 */
package kd.hr.expt.common.dto;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多实体单页签引出：一张单据及其关联实体的数据，按实体标识存放
 */
public class MESSExportBillData extends BaseExportBillData {

    private static final long serialVersionUID = 1L;

    private Map<String, DynamicObject[]> entityData;

    public Map<String, DynamicObject[]> getEntityData() {
        return entityData;
    }

    public void setEntityData(Map<String, DynamicObject[]> entityData) {
        this.entityData = entityData;
    }
}
