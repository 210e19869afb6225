// Stand-in for the host platform's API: the string values a page keeps between requests.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return this.values.get(key);
    }

    public void put(String key, String value) {
        this.values.put(key, value);
    }
}
