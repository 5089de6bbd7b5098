// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        propertyType = Long.class;
    }

    /** A long property; true marks it as the id of a reference. */
    public LongProp(boolean refId) {
        this();
    }

    @Override
    public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return 0L;
    }
}
