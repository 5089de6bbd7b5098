// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** Several references: a collection of rows whose "fbasedataid" holds the referenced object. */
public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField, IFieldHandle {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private boolean mustInput;
    private boolean groupControl;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    public void setGroupControl(boolean groupControl) {
        this.groupControl = groupControl;
    }

    public boolean isGroupControl() {
        return groupControl;
    }

    /** The reference property of a row ("fbasedataid"). */
    public kd.bos.dataentity.metadata.IComplexProperty getRefBaseProp() {
        return itemType == null ? null : (kd.bos.dataentity.metadata.IComplexProperty) itemType.getProperty("fbasedataid");
    }

    public String getDisplayProp() {
        return "name";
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

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
