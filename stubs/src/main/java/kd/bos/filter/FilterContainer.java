// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.form.container.Container;

/** The filter panel of a list: the filter rows the user entered (kept as given). */
public class FilterContainer extends Container {
    /** The filter values of the panel. */
    public static class FilterValues {
        private final FilterValue otherFilterValues = new FilterValue();
        public FilterValue getOtherFilterValues() { return otherFilterValues; }
    }

    /** A group of filter rows. */
    public static class FilterValue {
        private final List<FilterKeyValueCollection> filterValueCollection = new ArrayList<>();
        public List<FilterKeyValueCollection> getFilterValueCollection() { return filterValueCollection; }
    }

    private final FilterValues cachedFilterValues = new FilterValues();
    public FilterValues getCachedFilterValues() { return cachedFilterValues; }
    public void refresh() { }
}
