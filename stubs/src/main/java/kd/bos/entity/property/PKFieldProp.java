// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** The primary key "id" of an entity. */
public class PKFieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private static final long serialVersionUID = 1L;

    public PKFieldProp() {
        super("id", Long.class);
        primaryKey = true;
    }

    public boolean isMustInput() {
        return false;
    }
}
