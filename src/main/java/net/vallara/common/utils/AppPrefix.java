package net.vallara.common.utils;

import android.content.Context;

public class AppPrefix {
    /**
     * The prefix of the app's preference files: its package name.
     */
    public static String getPrefix(Context context) {
        // Example: package "com.example" gives the prefix "com.example".
        return context.getPackageName();
    }
}
