// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** Several references: a collection of rows whose "fbasedataid" holds the referenced object. */
public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private boolean mustInput;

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
