// Stand-in for the host platform's API: one condition of a report filter.
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;
    private final String compareType;
    private final Object value;

    public FilterItemInfo(String propName, String compareType, Object value) {
        this.propName = propName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getPropName() {
        return this.propName;
    }

    public String getCompareType() {
        return this.compareType;
    }

    public Object getValue() {
        return this.value;
    }
}
