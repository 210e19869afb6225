// Stand-in for the host platform's API: the filter panel of a report, which holds its common filter columns.
package kd.bos.form.control;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;

public class FilterContainer extends Control {

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainer(String key, IFormView view, List<FilterColumn> commonFilterColumns) {
        super(key, view);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return this.commonFilterColumns;
    }
}
