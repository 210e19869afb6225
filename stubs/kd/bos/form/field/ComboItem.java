// Stand-in for the host platform's API: one item of a combo list.
package kd.bos.form.field;

public class ComboItem {

    private final String caption;
    private final String value;

    public ComboItem(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getCaption() {
        return this.caption;
    }

    public String getValue() {
        return this.value;
    }
}
