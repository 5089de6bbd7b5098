// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
