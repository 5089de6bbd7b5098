// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** Design-time metadata of a control. */
public class ControlAp<T extends Control> {
    protected String id;
    protected String key;
    protected String parentId;
    protected int index;
    protected LocaleString name;
    protected final List<ControlAp<?>> items = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public List<ControlAp<?>> getItems() { return items; }

    /** The run-time description of the control and its children. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("key", key);
        if (name != null) m.put("name", name.toString());
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> ap : items) children.add(ap.createControl());
        m.put("items", children);
        return m;
    }

    protected Control newControl() { return new Control(); }

    /** The run-time control (a container gets the run-time controls of its items). */
    public Control buildRuntimeControl() {
        Control c = newControl();
        c.setKey(key);
        if (c instanceof kd.bos.form.container.Container) {
            for (ControlAp<?> ap : items) ((kd.bos.form.container.Container) c).getItems().add(ap.buildRuntimeControl());
        }
        return c;
    }
}
