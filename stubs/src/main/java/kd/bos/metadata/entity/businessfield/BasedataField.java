// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {
    private String baseEntityId;
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    @Override
    public Control createEdit() {
        BasedataEdit e = new BasedataEdit();
        e.setKey(key);
        return e;
    }
}
