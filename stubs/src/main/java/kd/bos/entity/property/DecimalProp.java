// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private int scale = 10;

    public DecimalProp() {
        propertyType = BigDecimal.class;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return BigDecimal.ZERO;
    }
}
