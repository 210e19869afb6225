// Stand-in for the host platform's API: an entry field that refers to a row of another entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends Control {

    private final String entryKey;
    private final String refEntityId;
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view, String entryKey, String refEntityId) {
        super(key, view);
        this.entryKey = entryKey;
        this.refEntityId = refEntityId;
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        this.viewDetailListeners.add(listener);
    }

    /**
     * The user views the detail of the row that an entry row refers to; unless a listener cancels,
     * that row's form opens.
     */
    public void viewDetail(int rowIndex) {
        DynamicObject value = this.getView().getModel().getEntryRowEntity(this.entryKey, rowIndex)
                .getDynamicObject(this.getKey());
        if (value == null) {
            return;
        }
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, value.getPkValue());
        for (BeforeF7ViewDetailListener listener : this.viewDetailListeners) {
            listener.beforeF7ViewDetail(event);
        }
        if (!event.isCancel()) {
            this.getView().showForm(FormShowParameter.createFormShowParameter(
                    Map.of("formId", this.refEntityId, "pkId", value.getPkValue())));
        }
    }
}
