package net.vallara.common.utils;

import java.util.Map;

public class MapUtils {
    /**
     * Follows the path through nested maps; null when a step is missing or not a map.
     */
    public static Object getObject(Map<String, ?> map, String... path) {
        // An empty path returns the map itself. A null map gives null for any non-empty path.
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            // A key mapped to null gives null, the same as a missing key. Example: {"a":{"b":1}}
            // with path a, b gives 1; with a, b, c it gives null.
            value = ((Map) value).get(key);
        }
        return value;
    }

    public static String getString(Map<String, ?> map, String... path) {
        Object value = getObject(map, path);
        return value == null ? null : value.toString();
    }
}
