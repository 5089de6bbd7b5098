// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void activeTab(String tabKey) { currentTab = tabKey; }
    /** A user selects a tab page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) l.tabSelected(new TabSelectEvent(this, tabKey));
    }

    @Override
    public String describe() { return (super.describe() + (currentTab == null ? "" : " active=" + currentTab)).trim(); }
}
