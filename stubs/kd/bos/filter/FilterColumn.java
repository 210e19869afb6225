// Stand-in for the host platform's API: a common filter column, its value, default value and combo items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class FilterColumn {

    private final String fieldName;
    private final String refEntityId;
    private String defaultValue;
    private List<Long> value = new ArrayList<>();
    private List<ComboItem> comboItems = new ArrayList<>();

    public FilterColumn(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getRefEntityId() {
        return this.refEntityId;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The ids the user chose; none leaves the default value in force.
     */
    public List<Long> getValue() {
        return this.value;
    }

    public void setValue(List<Long> value) {
        this.value = value;
    }

    public List<ComboItem> getComboItems() {
        return this.comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
