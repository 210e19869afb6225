// Stand-in for the host platform's API: the base of a form plug-in.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

public abstract class AbstractFormPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public void registerListener(EventObject e) {
    }

    public IFormView getView() {
        return this.view;
    }

    public DataModel getModel() {
        return this.view.getModel();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) this.view.getControl(key);
    }

    public PageCache getPageCache() {
        return this.view.getPageCache();
    }
}
