// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    private boolean cancel;
    public BeforeClickEvent(Object source) { super(source); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
