// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        propertyType = String.class;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The shown name of a stored value, or null. */
    public String getItemByName(Object value) {
        for (ValueMapItem i : comboItems) {
            if (i.getValue().equals(String.valueOf(value))) {
                return i.getName() == null ? null : i.getName().getLocaleValue();
            }
        }
        return null;
    }
}
