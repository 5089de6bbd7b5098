// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A data entity type: the ordered properties of a DynamicObject. */
public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable, com.alibaba.fastjson.JSONAware {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected LocaleString displayName;
    protected String alias;
    protected transient IDataEntityType parent;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);
    protected String primaryKeyName;
    protected boolean dbIgnore;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public <T extends DynamicSimpleProperty> T registerSimpleProperty(T p) {
        return addProperty(p);
    }

    public <T extends DynamicProperty> T registerComplexProperty(T p) {
        return addProperty(p);
    }

    public <T extends DynamicCollectionProperty> T registerCollectionProperty(T p) {
        return addProperty(p);
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKeyName == null ? null : properties.get(primaryKeyName);
    }

    public void setPrimaryKey(DynamicProperty pk) {
        primaryKeyName = pk.getName();
    }

    /**
     * The defaultValue and readOnly arguments are ignored in this stub, so the new property gets
     * no default value and stays writable, unlike the platform's method, which applies both to the
     * property it registers.
     */
    public DynamicProperty registerProperty(String name, Class<?> type, Object defaultValue, boolean readOnly) {
        return addProperty(new DynamicSimpleProperty(name, type));
    }

    public <T extends DynamicProperty> T addProperty(T p) {
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            properties.remove(old);
        }
        p.setParent(this);
        if (p.isPrimaryKey()) {
            primaryKeyName = p.getName();
        }
        p.setOrdinal(properties.size());
        properties.add(p);
        return p;
    }

    /** A copy with its own property list, so properties registered on it do not reach this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection(properties, t, false);
        return t;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }

    /** As JSON a type is its name. */
    public String toJSONString() {
        return com.alibaba.fastjson.JSON.toJSONString(name);
    }
}
