// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    public void setComboItems(List<ComboItem> items) { this.comboItems = new ArrayList<>(items); }
    public List<ComboItem> getComboItems() { return comboItems; }
    @Override
    public String describe() { return comboItems.isEmpty() ? "" : "items=" + comboItems; }
}
