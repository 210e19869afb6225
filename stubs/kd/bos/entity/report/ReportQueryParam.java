// Stand-in for the host platform's API: the filter and custom parameters of a report query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo(new ArrayList<>(), null);
    private Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return this.filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return this.customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
