// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class PersonEdit extends BasedataEdit {
    private String personEntityName;
    private String billFormId;
    private String displayProp;
    private String editSearchProp;
    private String listModel;
    public void setPersonEntityName(String n) { this.personEntityName = n; }
    public String getPersonEntityName() { return personEntityName; }
    public void setBillFormId(String id) { this.billFormId = id; }
    public String getBillFormId() { return billFormId; }
    public void setDisplayProp(String p) { this.displayProp = p; }
    public void setEditSearchProp(String p) { this.editSearchProp = p; }
    public void setListModel(String m) { this.listModel = m; }
    @Override
    public String describe() { return personEntityName == null ? "" : "person=" + personEntityName + " list=" + billFormId; }
}
