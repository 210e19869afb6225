// Stand-in for the host platform's API: the conditions of a report's fast filter.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FastFilter {

    private final List<QFilter> qFilters;

    public FastFilter(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return this.qFilters;
    }
}
