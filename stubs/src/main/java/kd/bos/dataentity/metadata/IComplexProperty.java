// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IComplexProperty extends IDataEntityProperty {
    DynamicObjectType getComplexType();
}
