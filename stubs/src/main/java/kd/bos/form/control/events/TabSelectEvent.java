// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    private final String tabKey;
    public TabSelectEvent(Object source, String tabKey) { super(source); this.tabKey = tabKey; }
    public String getTabKey() { return tabKey; }
}
