/*
 * Stand-in for the sit platform layer's per-thread parameters, where a form leaves values for the
 * operation it starts.
 */
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void put(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    /** Clears every parameter of this thread. */
    public static void remove() {
        PARAMS.remove();
    }
}
