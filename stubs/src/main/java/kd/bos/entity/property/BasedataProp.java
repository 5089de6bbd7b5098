// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** A reference to a base data record; the value is the referenced DynamicObject, its id is under "<name>_id". */
public class BasedataProp extends FieldProp implements IBasedataField, IComplexProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private String displayProp = "name";
    private String numberProp = "number";

    public BasedataProp() {
        propertyType = DynamicObject.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public IDataEntityProperty getRefIdProp() {
        return getParent() == null ? null : getParent().getProperties().get(name + "_id");
    }
}
