// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }
}
