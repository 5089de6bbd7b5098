// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.report;

import java.io.Serializable;

/** The style of one grid cell: row, field key and colours. */
public class CellStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private int row;
    private String fieldKey;
    private String foreColor;
    private String backColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    @Override
    public String toString() {
        return "{row=" + row + ", fieldKey=" + fieldKey + ", foreColor=" + foreColor + ", backColor=" + backColor + "}";
    }
}
