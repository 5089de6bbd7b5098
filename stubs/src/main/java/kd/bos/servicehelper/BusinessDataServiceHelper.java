// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            // This stub reads from the in-memory DataStore, not the database the platform loads
            // from, and silently leaves out a key with no stored record.
            DynamicObject d = DataStore.get(type.getName(), pk);
            if (d != null) {
                out.add(d);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> l = DataStore.find(entity, filters, null, 1);
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
