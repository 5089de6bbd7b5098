// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/** Base class of the HR list-page plug-ins. */
public class HRDataBaseList extends AbstractListPlugin {
}
