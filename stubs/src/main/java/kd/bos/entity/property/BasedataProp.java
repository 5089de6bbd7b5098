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

    private transient DynamicObjectType complexType;
    private transient IDataEntityProperty refIdProp;
    private String refIdPropName;
    private String editSearchProp;

    public DynamicObjectType getComplexType() {
        return complexType != null ? complexType : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public void setComplexType(kd.bos.dataentity.metadata.IDataEntityType complexType) {
        this.complexType = (DynamicObjectType) complexType;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty createRefIDProp() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(name + "_id", Long.class);
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName != null ? refIdPropName : name + "_id";
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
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
        if (refIdProp != null || getParent() == null) {
            return refIdProp;
        }
        return getParent().getProperties().get(getRefIdPropName());
    }
}
