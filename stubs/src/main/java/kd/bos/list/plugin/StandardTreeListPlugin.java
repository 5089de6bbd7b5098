// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.list.plugin;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** A list plug-in with a left tree; the view routes the search box to search(). */
public abstract class StandardTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {
    @Override
    public void search(SearchEnterEvent e) { }
}
