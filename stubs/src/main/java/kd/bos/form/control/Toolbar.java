// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    public void addItemClickListener(ItemClickListener l) { if (!itemClickListeners.contains(l)) itemClickListeners.add(l); }
    public List<ItemClickListener> getItemClickListeners() { return itemClickListeners; }
}
