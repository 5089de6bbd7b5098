// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        propertyType = kd.bos.dataentity.entity.OrmLocaleValue.class;
    }

    @Override
    public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return new kd.bos.dataentity.entity.OrmLocaleValue();
    }
}
