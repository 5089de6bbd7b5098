/*
 * Carries the entity id of a bill to be written; ExportByTplWriter compares it with the main
 * entity to count finished bills.
 */
package kd.hr.expt.common.dto;

import java.io.Serializable;

/**
 * 一张待写出的单据
 */
public class BaseExportBillData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
