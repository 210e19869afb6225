// Stand-in for the host platform's API: a form's data, its entity type and the rows of its entries.
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class DataModel {

    private final MainEntityType dataEntityType;
    private final Map<String, DynamicObjectCollection> entries = new ConcurrentHashMap<>();

    public DataModel(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public MainEntityType getDataEntityType() {
        return this.dataEntityType;
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return this.entries.computeIfAbsent(key, name -> new DynamicObjectCollection());
    }

    public DynamicObject getEntryRowEntity(String key, int rowIndex) {
        return this.getEntryEntity(key).get(rowIndex);
    }

    /**
     * The grid reads the entry's rows themselves, so this stand-in has no cache to bring up to date.
     */
    public void updateEntryCache(DynamicObjectCollection entry) {
    }
}
