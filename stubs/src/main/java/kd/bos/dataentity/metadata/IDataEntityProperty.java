// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    String getAlias();
}
