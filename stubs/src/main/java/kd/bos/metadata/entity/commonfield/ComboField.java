// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field<Object> {
    private List<ComboItem> items = new ArrayList<>();
    public List<ComboItem> getItems() { return items; }
    public void setItems(List<ComboItem> items) { this.items = items; }
}
