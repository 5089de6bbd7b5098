package kd.hr.hies.business.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 按模板引出的一个实体的表头块：字段及起始列，next 为其后的实体块
 */
public class ExportHeaderWriterFormat implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityId;

    private int startColNumber;

    private List<String> fields = new ArrayList<>();

    private List<ExportHeaderWriterFormat> next = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public void setNext(List<ExportHeaderWriterFormat> next) {
        this.next = next;
    }
}
