/*
 * Reads and writes booleans in a private preferences file named after the app's package.
 */
package com.lantavel.theme.d;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.app.framework.AppFramework;

public class PrefsHelper {
    /**
     * Resolved once when the class loads, so the framework context must already exist by then.
     */
    private static final String prefsName = AppFramework.getContext().getPackageName();


    public static boolean getBooleanPref(String prefName) {
        SharedPreferences prefs = AppFramework.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Unset keys read as false.
        return prefs.getBoolean(prefName, false);
    }


    public static void putBooleanPref(String key, boolean value) {
        Context context = AppFramework.getContext();
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, value);
        // commit blocks until the value is written to disk.
        editor.commit();
    }
}
