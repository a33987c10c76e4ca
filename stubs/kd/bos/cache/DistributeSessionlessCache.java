/*
 * Stand-in for the platform's session-less distributed cache: one in-memory map of strings, where a
 * form leaves data for the operation that follows.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {

    private static final Map<String, String> VALUES = new HashMap<>();

    public static synchronized void put(String key, String value) {
        VALUES.put(key, value);
    }

    public static synchronized String get(String key) {
        return VALUES.get(key);
    }

    public static synchronized void clear() {
        VALUES.clear();
    }
}
