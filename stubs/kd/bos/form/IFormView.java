// Stand-in for the host platform's API: a form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    DataModel getModel();

    Control getControl(String key);

    PageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void updateView(String key);
}
