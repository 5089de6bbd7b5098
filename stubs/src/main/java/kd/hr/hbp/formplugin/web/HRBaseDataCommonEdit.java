// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** Base of the HR base-data edit plug-ins. */
public abstract class HRBaseDataCommonEdit extends AbstractBillPlugIn implements ItemClickListener, BeforeF7SelectListener {
    public Object getModelVal(String name) { return getModel().getValue(name); }
    public void setModelNullVal(String name) { getModel().setValue(name, null); }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) { }
}
