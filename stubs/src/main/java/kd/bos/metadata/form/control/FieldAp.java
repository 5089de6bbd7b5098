// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Control> {
    private Field<?> field;
    private boolean fireUpdEvt;
    public void setField(Field<?> field) { this.field = field; }
    public void setFireUpdEvt(boolean fireUpdEvt) { this.fireUpdEvt = fireUpdEvt; }
    @Override
    protected Control newControl() { return field == null ? new Control() : field.createEdit(); }
}
