// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private static final long serialVersionUID = 1L;
    protected transient DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        propertyType = DynamicObjectCollection.class;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
