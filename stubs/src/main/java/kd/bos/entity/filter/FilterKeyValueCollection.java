// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** One filter row of a filter panel: FieldName, Value, ... */
public class FilterKeyValueCollection {
    private final List<FilterKeyValue> filterKeyValues = new ArrayList<>();
    public List<FilterKeyValue> getFilterKeyValues() { return filterKeyValues; }
}
