// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.events;

public class PreOpenFormEventArgs extends java.util.EventObject {
    private boolean cancel;
    public PreOpenFormEventArgs(Object source) { super(source); }
    public kd.bos.form.FormShowParameter getFormShowParameter() { return (kd.bos.form.FormShowParameter) getSource(); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
