// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A field of an entity; the loader sets name, display name and must-input from the metadata file. */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private static final long serialVersionUID = 1L;
    private boolean mustInput;
    private Object defValue;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** A new data entity takes the field's default value from the metadata. */
    @Override
    public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return defValue;
    }
}
