// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    private final int row;
    public RowClickEvent(Object source, int row) { super(source); this.row = row; }
    public int getRow() { return row; }
}
