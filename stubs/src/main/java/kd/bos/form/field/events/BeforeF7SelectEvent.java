// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.field.events;

public class BeforeF7SelectEvent extends java.util.EventObject {
    private final kd.bos.dataentity.metadata.IDataEntityProperty property;
    private final int row;
    private final kd.bos.form.FormShowParameter formShowParameter;
    private boolean cancel;
    public BeforeF7SelectEvent(Object source, kd.bos.dataentity.metadata.IDataEntityProperty property, int row, kd.bos.form.FormShowParameter p) {
        super(source); this.property = property; this.row = row; this.formShowParameter = p;
    }
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() { return property; }
    public int getRow() { return row; }
    public kd.bos.form.FormShowParameter getFormShowParameter() { return formShowParameter; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
