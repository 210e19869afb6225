// Stand-in for the host platform's API: the fields of a form's entity, by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(Iterable<String> fieldNames) {
        for (String name : fieldNames) {
            this.fields.put(name, () -> name);
        }
    }

    public Map<String, IDataEntityProperty> getFields() {
        return this.fields;
    }
}
