// Stand-in for the host platform's API: a click on the hyperlink of a grid cell.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }
}
