// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
