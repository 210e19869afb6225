// Stand-in for the host platform's API: a data row, a map of properties whose primary key is "id".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Reads a property; a dotted path follows references, and "<name>_id" gives a reference's id.
     */
    public Object get(String name) {
        if (this.properties.containsKey(name)) {
            return this.properties.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject head = this.getDynamicObject(name.substring(0, dot));
            return head == null ? null : head.get(name.substring(dot + 1));
        }
        if (name.endsWith("_id")) {
            DynamicObject reference = this.getDynamicObject(name.substring(0, name.length() - 3));
            return reference == null ? null : reference.getPkValue();
        }
        return null;
    }

    public void set(String name, Object value) {
        this.properties.put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) this.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = this.get(name);
        return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = this.get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public String getString(String name) {
        Object value = this.get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = this.get(name);
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    public Object getPkValue() {
        return this.properties.get("id");
    }

    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(this.properties);
    }
}
