// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();
    public void addEnterListener(SearchEnterListener l) { listeners.add(l); }
    public List<SearchEnterListener> getEnterListeners() { return listeners; }
}
