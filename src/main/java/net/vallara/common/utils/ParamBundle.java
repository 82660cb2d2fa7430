/*
 * Collects parameters in two stores: booleans, ints and strings go into an Android Bundle, and any
 * other object goes into a separate map keyed the same way.
 */
package net.vallara.common.utils;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public class ParamBundle {
    private final Bundle bundle = new Bundle();
    private final Map<String, Object> objects = new ArrayMap<String, Object>();

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public void putObject(String key, Object value) {
        objects.put(key, value);
    }
}
