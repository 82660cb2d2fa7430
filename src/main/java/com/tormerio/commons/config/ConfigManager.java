/*
 * Reads typed values from the bundled config asset. The asset is loaded lazily into a map on the
 * first read and replaced wholesale by reload. Each getter walks the nested maps along the path
 * with MapUtils and falls back to its default when the path yields null.
 */
package com.tormerio.commons.config;

import com.tormerio.app.framework.AppFramework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.common.utils.ConfigLoader;
import net.vallara.common.utils.MapUtils;

/**
 * Reads values by path from the app's bundled config, the same asset RemoteConfigKeys reads.
 */
public class ConfigManager {
    private static final String CONFIG_ASSET = "9d4b749d32898add";
    /**
     * Volatile, so a map published by reload on one thread is seen by readers on another without
     * taking the lock.
     */
    private static volatile Map<String, ?> config;

    private static Map<String, ?> config() {
        // This check is not synchronized, so two first readers may both call reload. Each such
        // call just replaces the map.
        if (config == null) {
            reload();
        }
        return config;
    }

    /**
     * Reads the bundled config again; later reads see the new values.
     */
    public static synchronized void reload() {
        config = ConfigLoader.loadFromAssets(AppFramework.getContext().getAssets(), CONFIG_ASSET);
    }

    public static String getString(String defaultValue, String[] path) {
        Object value = MapUtils.getObject(config(), path);
        return value == null ? defaultValue : value.toString();
    }

    public static String getString(String... path) {
        return getString("", path);
    }

    public static int getInteger(int defaultValue, String[] path) {
        Object value = MapUtils.getObject(config(), path);
        // Numeric config values come back as Number. Other values are parsed from text, so "12"
        // gives 12 and "abc" gives the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(boolean defaultValue, String[] path) {
        Object value = MapUtils.getObject(config(), path);
        // Boolean.parseBoolean returns true only for "true", ignoring case. Any other value that
        // is present, such as "yes", gives false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    /**
     * An empty list when the path holds no list.
     */
    public static List getList(String... path) {
        Object value = MapUtils.getObject(config(), path);
        return value instanceof List ? (List) value : new ArrayList();
    }
}
