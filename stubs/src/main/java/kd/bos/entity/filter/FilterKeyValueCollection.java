// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** One filter row of a filter container, as key/value parts. */
public class FilterKeyValueCollection {
    private List<FilterKeyValue> filterKeyValues = new ArrayList<>();

    public List<FilterKeyValue> getFilterKeyValues() {
        return filterKeyValues;
    }

    public void setFilterKeyValues(List<FilterKeyValue> filterKeyValues) {
        this.filterKeyValues = filterKeyValues;
    }
}
