/*
 * Wraps one SharedPreferences file, named by its section, with typed getters and setters. Every
 * setter goes through write, which saves the edit and then posts a change to a content URI built
 * from package, section and key. Observers registered with registerObserver for the same section
 * and key are notified of it. The Direct setters save with commit, which writes to disk before
 * returning; the others use apply, which updates memory at once and writes in the background. The
 * Direct getters and the get overloads read exactly as their plain counterparts.
 */
package net.vallara.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;

/**
 * A preference section kept in SharedPreferences. Every write tells the observers registered for
 * its section and key; the Direct writes are on disk before they return.
 */
public class PreferenceStore {
    private final Context context;
    private final String section;
    private final SharedPreferences preferences;

    private PreferenceStore(Context context, String section) {
        // Keeps the application context when one is available, so a long-held store does not keep
        // an activity alive.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.section = section;
        // MODE_PRIVATE restricts the file to this app.
        this.preferences = this.context.getSharedPreferences(section, Context.MODE_PRIVATE);
    }

    /**
     * The app's default section, the file PreferenceManager uses.
     */
    public static PreferenceStore getDefault(Context context) {
        // The section is the package name plus _preferences, for example
        // com.example.app_preferences for package com.example.app.
        return new PreferenceStore(context, context.getPackageName() + "_preferences");
    }

    public static PreferenceStore getNamed(Context context, String name) {
        return new PreferenceStore(context, name);
    }

    public static void registerObserver(Context context, ContentObserver observer, String section, String key) {
        // Passing false means descendant URIs do not match, so an observer hears only the exact
        // section and key it registered for.
        context.getContentResolver().registerContentObserver(uri(context, section, key), false, observer);
    }

    private static Uri uri(Context context, String section, String key) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".preference")
                .appendPath(section).appendPath(key).build();
    }

    private void write(SharedPreferences.Editor editor, String key, boolean direct) {
        if (direct) {
            editor.commit();
        } else {
            editor.apply();
        }
        // Notification follows the save, so an observer that reads the value on change sees the
        // new one. With apply, the in-memory value is already updated by then. A null observer
        // argument means no registered observer is left out.
        context.getContentResolver().notifyChange(uri(context, section, key), null);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public String getStringDirect(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public long getLongDirect(String key, long defaultValue) {
        return getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean getBooleanDirect(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public String get(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        write(preferences.edit().putString(key, value), key, false);
    }

    public void putStringDirect(String key, String value) {
        write(preferences.edit().putString(key, value), key, true);
    }

    public void putInt(String key, int value) {
        write(preferences.edit().putInt(key, value), key, false);
    }

    public void putLong(String key, long value) {
        write(preferences.edit().putLong(key, value), key, false);
    }

    public void putLongDirect(String key, long value) {
        write(preferences.edit().putLong(key, value), key, true);
    }

    public void putBoolean(String key, boolean value) {
        write(preferences.edit().putBoolean(key, value), key, false);
    }

    public void putBooleanDirect(String key, boolean value) {
        write(preferences.edit().putBoolean(key, value), key, true);
    }

    public void putFloat(String key, float value) {
        write(preferences.edit().putFloat(key, value), key, false);
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public void put(String key, String value) {
        putString(key, value);
    }
}
