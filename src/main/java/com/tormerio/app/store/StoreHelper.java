package com.tormerio.app.store;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.tormerio.app.framework.AppFramework;

public class StoreHelper {
    /**
     * Opens the package's page in the store app, or in the browser when no store app is installed.
     */
    public static void openStore(String packageName) {
        try {
            // startActivity throws ActivityNotFoundException when no app handles the market
            // scheme.
            start("market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            // If no browser is installed either, this second exception is not caught and reaches
            // the caller.
            start("https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    private static void start(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Required because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppFramework.getContext().startActivity(intent);
    }
}
