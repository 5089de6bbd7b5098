// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.dao.MetadataDao;

public class EntityMetadataCache {
    /** A blank number names no entity: null. */
    public static MainEntityType getDataEntityType(String number) {
        return number == null || number.isEmpty() ? null : MetadataDao.getEntityType(number);
    }

    public static boolean exists(String number) {
        return MetadataDao.exists(number);
    }

    /** The entity type; all its fields are kept, the selected ones among them. */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> fields) {
        return MetadataDao.getEntityType(number);
    }
}
