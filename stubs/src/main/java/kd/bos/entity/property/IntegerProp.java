// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        propertyType = Integer.class;
    }

    @Override
    public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return 0;
    }
}
