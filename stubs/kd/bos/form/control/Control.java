// Stand-in for the host platform's API: a control of a form, found by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private final String key;
    private final IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return this.key;
    }

    public IFormView getView() {
        return this.view;
    }
}
