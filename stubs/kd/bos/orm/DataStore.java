// Stand-in for the host platform's database: the rows of each entity, kept in memory and filled by the
// example and the tests.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class DataStore {

    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final Map<String, String> SHARED_TABLES = new ConcurrentHashMap<>();

    private DataStore() {
    }

    public static void add(String entity, DynamicObject row) {
        TABLES.computeIfAbsent(table(entity), key -> Collections.synchronizedList(new ArrayList<>())).add(row);
    }

    /**
     * Lets a form keep its rows in another entity's table, as the in and out contract forms share the
     * contract template's.
     */
    public static void shareTable(String entity, String tableEntity) {
        SHARED_TABLES.put(entity, tableEntity);
    }

    public static List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = TABLES.getOrDefault(table(entity), Collections.emptyList());
        synchronized (rows) {
            return new ArrayList<>(rows);
        }
    }

    public static void clear() {
        TABLES.clear();
        SHARED_TABLES.clear();
    }

    private static String table(String entity) {
        return SHARED_TABLES.getOrDefault(entity, entity);
    }
}
