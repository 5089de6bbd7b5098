// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;

/** Shows a list of an entity (billFormId; the formId when not set). */
public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListUserOption listUserOption;

    public String getBillFormId() { return billFormId != null ? billFormId : getFormId(); }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public ListUserOption getListUserOption() { return listUserOption; }
}
