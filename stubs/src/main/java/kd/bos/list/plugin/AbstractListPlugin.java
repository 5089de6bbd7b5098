// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.list.plugin;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements ItemClickListener {
}
