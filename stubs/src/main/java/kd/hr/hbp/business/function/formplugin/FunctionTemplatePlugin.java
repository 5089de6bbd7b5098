// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.business.function.formplugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The function page (hies_functiontemplate): shows the given expression and keeps the offered fields in its page cache. */
public class FunctionTemplatePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("displayfunctiontext", getView().getFormShowParameter().getCustomParam("displayfunctiontext"));
        getView().getPageCache().put("fields", JSON.toJSONString(getView().getFormShowParameter().getCustomParam("fields")));
    }
}
