// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends java.util.EventObject {
    private boolean cancel;
    public BeforeDoOperationEventArgs(Object source) { super(source); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
