// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/** Design-time metadata of a form: its control metadata. */
public class FormMetadata {
    private String key;
    private final List<ControlAp<?>> items = new ArrayList<>();
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public List<ControlAp<?>> getItems() { return items; }
}
