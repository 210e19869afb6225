// Stand-in for the host platform's permission service: the orgs on which a user holds a permission item
// of an app's form, filled by the example and the tests.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PermissionServiceHelper {

    private static final Map<String, List<Long>> PERM_ORGS = new ConcurrentHashMap<>();

    public static void grant(long userId, String appId, String formId, String permItemId, long orgId) {
        PERM_ORGS.computeIfAbsent(key(userId, appId, formId, permItemId), key -> new CopyOnWriteArrayList<>()).add(orgId);
    }

    public static List<Long> getPermOrgs(long userId, String appId, String formId, String permItemId) {
        return new ArrayList<>(PERM_ORGS.getOrDefault(key(userId, appId, formId, permItemId), List.of()));
    }

    public static void clear() {
        PERM_ORGS.clear();
    }

    private static String key(long userId, String appId, String formId, String permItemId) {
        return String.join("/", String.valueOf(userId), appId, formId, permItemId);
    }
}
