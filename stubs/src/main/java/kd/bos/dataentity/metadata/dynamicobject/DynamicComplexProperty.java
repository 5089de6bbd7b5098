// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private static final long serialVersionUID = 1L;
    protected transient DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
