// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityItem;

/** Design-time metadata of a field. */
public class Field<T> extends EntityItem<T> {
    /** What the field may take part in. */
    public static class FieldFeatures {
        private boolean importable = true;
        public boolean isImportable() { return importable; }
        public void setImportable(boolean importable) { this.importable = importable; }
    }

    private final FieldFeatures features = new FieldFeatures();
    private boolean mustInput;

    public FieldFeatures getFeatures() { return features; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    /** The edit control of this field. */
    public Control createEdit() {
        FieldEdit e = new FieldEdit();
        e.setKey(key);
        return e;
    }
}
