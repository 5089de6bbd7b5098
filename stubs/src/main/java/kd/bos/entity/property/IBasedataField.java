// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField {
    String getName();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    String getBaseEntityId();

    /** The key of the field holding the use org of the referenced data, or null. */
    default String getOrgProp() {
        return null;
    }

    DynamicObjectType getComplexType();
}
