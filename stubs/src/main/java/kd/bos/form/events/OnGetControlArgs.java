// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.events;

public class OnGetControlArgs extends java.util.EventObject {
    private final String key;
    private kd.bos.form.control.Control control;
    public OnGetControlArgs(Object source, String key) { super(source); this.key = key; }
    public String getKey() { return key; }
    public kd.bos.form.control.Control getControl() { return control; }
    public void setControl(kd.bos.form.control.Control control) { this.control = control; }
}
