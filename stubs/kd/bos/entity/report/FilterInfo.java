// Stand-in for the host platform's API: the filter items of a report query and its fast filter, if any.
package kd.bos.entity.report;

import java.util.List;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems;
    private final FastFilter fastFilter;

    public FilterInfo(List<FilterItemInfo> filterItems, FastFilter fastFilter) {
        this.filterItems = filterItems;
        this.fastFilter = fastFilter;
    }

    public List<FilterItemInfo> getFilterItems() {
        return this.filterItems;
    }

    public FastFilter getFastFilter() {
        return this.fastFilter;
    }
}
