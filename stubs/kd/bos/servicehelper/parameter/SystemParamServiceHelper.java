// Stand-in for the host platform's system parameter service: each app's parameter values, filled by the
// example and the tests.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    public static Object getAppParameter(String appId, String key) {
        return VALUES.get(appId + "/" + key);
    }

    /**
     * Sets a value; null unsets it.
     */
    public static void setAppParameter(String appId, String key, Object value) {
        if (value == null) {
            VALUES.remove(appId + "/" + key);
        } else {
            VALUES.put(appId + "/" + key, value);
        }
    }
}
