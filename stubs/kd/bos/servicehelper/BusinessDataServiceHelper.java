// Stand-in for the host platform's API: loads whole rows from the in-memory data store.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    /**
     * selectFields is ignored, so every property of each matching row comes back, whereas the
     * platform loads only the fields named.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, "", new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = select(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Reads the in-memory store directly, with no cache involved.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /**
     * The rows of an entity that pass every filter, sorted by an order such as "auditdate desc, billno".
     */
    static List<DynamicObject> select(String entityName, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> rows = DataStore.rows(entityName).stream();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            rows = rows.filter(filter::test);
        }
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String item : orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> QFilter.compareValues(a.get(parts[0]), b.get(parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        return rows.sorted(order).collect(Collectors.toList());
    }
}
