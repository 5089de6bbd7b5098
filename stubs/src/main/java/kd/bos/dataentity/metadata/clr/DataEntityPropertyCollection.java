// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** The properties of a type in their order, found by name too. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final IDataEntityType parent;

    public DataEntityPropertyCollection(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection(java.util.Collection<IDataEntityProperty> props, IDataEntityType parent, boolean readOnly) {
        super(props);
        this.parent = parent;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
