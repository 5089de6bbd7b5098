// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/** An entity (the main entity or an entry) of a business object. */
public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;
    protected String appId;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The fields of this entity alone (no entries, no primary key). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof FieldProp || p instanceof MulBasedataProp) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    /** The fields of this entity and of all its entries below it, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType e : getAllEntities().values()) {
            map.putAll(e.getFields());
        }
        return map;
    }

    /** This entity and all entries below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                map.putAll(((EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType()).getAllEntities());
            }
        }
        return map;
    }
}
