// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.report;

import java.io.Serializable;

public class CellStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private String foreColor;
    private String backColor;
    private String fieldKey;
    private int row;
    public String getForeColor() { return foreColor; }
    public void setForeColor(String c) { this.foreColor = c; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String c) { this.backColor = c; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String k) { this.fieldKey = k; }
    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
    @Override
    public String toString() { return fieldKey + "#" + row + ":" + (foreColor != null ? foreColor : backColor); }
}
