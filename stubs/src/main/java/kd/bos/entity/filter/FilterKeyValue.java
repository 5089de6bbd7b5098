// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** One part of a cached filter row: key ("FieldName", "Compare", "Value") and its values. */
public class FilterKeyValue {
    private String key;
    private List<Object> value = new ArrayList<>();

    public FilterKeyValue() {
    }

    public FilterKeyValue(String key, List<Object> value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }
}
