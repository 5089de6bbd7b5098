// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A container: child controls and the control maps added at run time (by their "key"). */
public class Container extends Control {
    protected final List<Control> items = new ArrayList<>();
    protected final List<String> addedKeys = new ArrayList<>();
    private boolean collapse;

    public List<Control> getItems() { return items; }
    public void setCollapse(boolean collapse) { this.collapse = collapse; }
    public boolean isCollapse() { return collapse; }
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> c : controls) addedKeys.add(String.valueOf(c.get("key")));
    }
    public void deleteControls(String... keys) {
        for (String k : keys) addedKeys.remove(k);
    }

    @Override
    public String describe() {
        return (collapse ? "collapsed " : "") + (addedKeys.isEmpty() ? "" : "pages=" + addedKeys);
    }
}
