// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.businessfield.BasedataField;

public class PersonField extends BasedataField {
    private String displayProp;
    private String editSearchProp;
    private String numberProp;
    private String personEntityName;
    public void setDisplayProp(String p) { this.displayProp = p; }
    public String getDisplayProp() { return displayProp; }
    public void setEditSearchProp(String p) { this.editSearchProp = p; }
    public String getEditSearchProp() { return editSearchProp; }
    public void setNumberProp(String p) { this.numberProp = p; }
    public String getNumberProp() { return numberProp; }
    public void setPersonEntityName(String n) { this.personEntityName = n; }
    public String getPersonEntityName() { return personEntityName; }
}
