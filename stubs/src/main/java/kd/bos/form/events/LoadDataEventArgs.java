// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.events;

public class LoadDataEventArgs extends java.util.EventObject {
    public LoadDataEventArgs(Object source) { super(source); }
}
