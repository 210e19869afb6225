// Stand-in for the host platform's API: raised before the F7 list of a filter column opens; its filters and
// custom params are handed to that list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {

    private final String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeFilterF7SelectEvent(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return this.refEntityId;
    }

    public List<QFilter> getQfilters() {
        return this.qfilters;
    }

    public Map<String, Object> getCustomParams() {
        return this.customParams;
    }
}
