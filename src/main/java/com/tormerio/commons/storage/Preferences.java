package com.tormerio.commons.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;

import com.tormerio.app.framework.AppFramework;

import net.vallara.common.preference.PreferenceStore;

/**
 * This class is a wrapper around the preference store. There is a default instance for the app.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class Preferences {
    /**
     * Store that every call delegates to; assigned by initPreference or getInstanceNamed, so use
     * before either throws NullPointerException.
     */
    private PreferenceStore preference;

    /**
     * Private so instances come only from the holder singleton or getInstanceNamed.
     */
    private Preferences() {
    }

    /**
     * Holder idiom: the shared instance is built on first access to InstanceHolder, and the JVM
     * makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final Preferences INSTANCE = new Preferences();
    }

    /**
     * get the preference's default instance using default preference name.
     *
     * @return The default Preference
     */
    public static Preferences getInstance() {
        // Rebinds the shared instance to the default store on every call, not just the first.
        initPreference(AppFramework.getContext());
        return InstanceHolder.INSTANCE;
    }

    /**
     * Same shared instance as getInstance(); the given context replaces the default store the
     * instance points at.
     */
    public static Preferences getInstance(Context context) {
        initPreference(context);
        return InstanceHolder.INSTANCE;
    }

    /**
     * Locks on the shared instance so concurrent getInstance calls assign the store one at a time.
     */
    private static void initPreference(Context context) {
        synchronized (InstanceHolder.INSTANCE) {
            InstanceHolder.INSTANCE.preference = PreferenceStore.getDefault(context);
        }
    }

    /**
     * get the Preferences based on specified context and name.
     *
     * @return The preference with given name.
     */
    public static Preferences getInstanceNamed(Context context, String name) {
        // Each call makes a new wrapper that is not cached, so repeated calls with one name give
        // distinct objects.
        Preferences instance = new Preferences();
        instance.preference = PreferenceStore.getNamed(context, name);
        return instance;
    }

    /**
     * register a Observer instance to observe a value change.
     *
     * @param observer The Oberver to be registered.
     * @param sectionName The Section name
     * @param key The Key name
     */
    public static void registerObserver(ContentObserver observer, String sectionName, String key) {
        // Uses the framework context, not a caller's, so registration works without holding a
        // Preferences instance.
        PreferenceStore.registerObserver(AppFramework.getContext(), observer, sectionName, key);
    }

    /**
     * Indicate whether exists an item named key in Preferences.
     *
     * @param key The name of the item we want to check.
     * @return True if item with given name exists.
     */
    public boolean contains(String key) {
        return preference.contains(key);
    }

    /**
     * Return the int value of the key item, or default value if the item doesn't exist.
     *
     * @param key The name of the item to get its value.
     * @param defaultValue Return this default value if the item with given key name doesn't exist.
     * @return The int value of the item, return default value if the item doesn't exist.
     */
    public int getInt(String key, int defaultValue) {
        return preference.getInt(key, defaultValue);
    }

    /**
     * Return the String value of the key item, or default value if the item doesn't exist.
     *
     * @param key The name of the item to get its value.
     * @param defaultValue Return this default value if the item with given key name doesn't exist.
     * @return The String value of the item, return default value if the item doesn't exist.
     */
    public String getString(String key, String defaultValue) {
        return preference.getString(key, defaultValue);
    }
    
    /**
     * Return the String value of the key item (direct variant), or default value if the item doesn't exist.
     * @param key The name of the item to get its value.
     * @param defaultValue Return this default value if the item with given key name doesn't exist.
     * @return The String value of the item, return default value if the item doesn't exist.
     */
    public String getStringDirect(String key, String defaultValue) {
        // The Direct getters and setters forward to the store's matching Direct methods; any
        // behavioral difference lies in PreferenceStore.
        return preference.getStringDirect(key,defaultValue);
        
    }

    /**
     * Return the Long value of the key item, or default value if the item doesn't exist.
     *
     * @param key The name of the item to get its value.
     * @param defaultValue Return this default value if the item with given key name doesn't exist.
     * @return The Long value of the item, return default value if the item doesn't exist.
     */
    public long getLong(String key, long defaultValue) {
        return preference.getLong(key, defaultValue);
    }
    
    /**
     * Return the Long value of the key item (direct variant), or default value if the item doesn't exist.
     * @param key The name of the item to get its value.
     * @param defaultValue Return this default value if the item with given key name doesn't exist.
     * @return The long value of the item, return default value if the item doesn't exist.
     */
    public long getLongDirect(String key, long defaultValue) {
        return preference.getLongDirect(key, defaultValue);
        
    }

    /**
     * Return the Float value of the key item, or default value if the item doesn't exist.
     *
     * @param key The name of the item to get its value.
     * @param defaultValue Return this default value if the item with given key name doesn't exist.
     * @return The float value of the item, return default value if the item doesn't exist.
     */
    public float getFloat(String key, float defaultValue) {
        return preference.getFloat(key, defaultValue);
    }

    /**
     * Return the Boolean value of the key item, or default value if the item doesn't exist.
     *
     * @param key The name of the item to get its value.
     * @param defaultValue Return this default value if the item with given key name doesn't exist.
     * @return The boolean value of the item, return default value if the item doesn't exist.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return preference.getBoolean(key, defaultValue);
    }
    
    /**
     * Return the Boolean value of the key item (direct variant), or default value if the item doesn't exist.
     * @param key The name of the item to get its value.
     * @param defaultValue Return this default value if the item with given key name doesn't exist.
     * @return The boolean value of the item, return default value if the item doesn't exist.
     */
    public boolean getBooleanDirect(String key, boolean defaultValue){
        return preference.getBooleanDirect(key, defaultValue);
    }

    /**
     * Save the String value into the key item.
     *
     * @param key The name of the item to set value.
     * @param value The String value.
     */
    public void putString(String key, String value) {
        preference.putString(key, value);
    }
    
    /**
     * Save the String value into the key item (direct variant).
     *
     * @param key The name of the item to set value.
     * @param value The String value.
     */
    public void putStringDirect(String key, String value) {
        preference.putStringDirect(key, value);
    }


    /**
     * Save the Int value into the key item.
     *
     * @param key The name of the item to set value.
     * @param value The Int value.
     */
    public void putInt(String key, int value) {
        preference.putInt(key, value);
    }

    /**
     * Save the Long value into the key item.
     *
     * @param key The name of the item to set value.
     * @param value The Long value.
     */
    public void putLong(String key, long value) {
        preference.putLong(key,  value);
    }
    
    /**
     * Save the Long value into the key item (direct variant).
     * 
     * @param key The name of the item to set value.
     * @param value the Long value.
     */
    public void putLongDirect(String key, long value) {
        preference.putLongDirect(key, value);
    }

    /**
     * Save the Boolean value into the key item.
     *
     * @param key The name of the item to set value.
     * @param value The Boolean value.
     */
    public void putBoolean(String key, boolean value) {
        preference.putBoolean(key, value);
    }
    
    /**
     * Save the Boolean value into the key item (direct variant).
     * 
     * @param key The name of the item to set value.
     * @param value the Boolean value.
     */
    public void putBooleanDirect(String key, boolean value) {
        preference.putBooleanDirect(key, value);
    }

    /**
     * Save the Float value into the key item.
     *
     * @param key The name of the item to set value.
     * @param value The Float value.
     */
    public void putFloat(String key, float value) {
        preference.putFloat(key, value);
    }
}
