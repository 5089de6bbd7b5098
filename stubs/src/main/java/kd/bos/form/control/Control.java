// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** A control by key; its visible/enable state lives in the view (setVisible/setEnable by key). */
public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public void setVisible(boolean visible) { view.setVisible(visible, key); }
    public void setEnable(boolean enable) { view.setEnable(enable, key); }
    public void addClickListener(ClickListener l) { if (!clickListeners.contains(l)) clickListeners.add(l); }
    public List<ClickListener> getClickListeners() { return clickListeners; }
    /** Describes the state the code set on this control, for printing; empty when nothing is set. */
    public String describe() { return ""; }
}
