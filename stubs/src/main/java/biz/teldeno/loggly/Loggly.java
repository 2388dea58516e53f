/*
 * Stand-in for the Loggly client library's field registry (biz.teldeno.loggly), which can't be
 * had here. Global fields go with every record; the other fields belong to the logging thread.
 */
package biz.teldeno.loggly;

import java.util.LinkedHashMap;
import java.util.Map;

public class Loggly {
    private static final Map<String, Object> GLOBALS = new LinkedHashMap<String, Object>();
    private static final ThreadLocal<Map<String, Object>> THREAD_FIELDS = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new LinkedHashMap<String, Object>();
        }
    };

    public static synchronized void addGlobal(String key, Object value) {
        GLOBALS.put(key, value);
    }

    public static void add(String key, Object value) {
        THREAD_FIELDS.get().put(key, value);
    }

    public static void clear() {
        THREAD_FIELDS.get().clear();
    }

    /**
     * The global fields, then the calling thread's, which win on a shared key.
     */
    static synchronized Map<String, Object> fields() {
        Map<String, Object> all = new LinkedHashMap<String, Object>(GLOBALS);
        all.putAll(THREAD_FIELDS.get());
        return all;
    }
}
