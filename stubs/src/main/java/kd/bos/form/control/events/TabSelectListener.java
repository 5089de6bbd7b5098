// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public interface TabSelectListener extends java.util.EventListener {
    void tabSelected(TabSelectEvent evt);
}
