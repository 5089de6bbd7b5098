// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/** The type field of an item-class field: its value is a base entity number. */
public class ItemClassTypeProp extends ComboProp {
    private static final long serialVersionUID = 1L;
    private List<String> baseEntityIds = new ArrayList<>();

    public ItemClassTypeProp() {
        propertyType = String.class;
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
