// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    IDataEntityProperty getPrimaryKey();
}
