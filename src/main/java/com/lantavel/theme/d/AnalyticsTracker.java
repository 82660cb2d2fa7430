/*
 * Wraps a Google Analytics tracker. init creates it with the tracking id from config, and
 * sendScreenEvent then tags each hit with a screen name, sends an event whose category is the
 * app's name, and logs the fields. The tracker lives in static state, so init must run before any
 * events are sent; until then, sends are silently dropped.
 */
package com.lantavel.theme.d;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.config.ConfigManager;
import net.vallara.common.utils.Logger;
import com.lantavel.theme.darkknight.R;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker {

    private static Tracker tracker;
    private static GoogleAnalytics analyticsInstance;
    public static Map<String, Long> lastSentTimes = new HashMap<String, Long>();

    public static void init() {
        // Obtain the shared Analytics instance.
        analyticsInstance = GoogleAnalytics.getInstance(AppFramework.getContext());

        // Batch up events every two minutes.
        analyticsInstance.setLocalDispatchPeriod(120);

        // getTrackingId reads libCommons/Analytics/GoogleTrackId from config; a new tracker is
        // created on each call, so calling init again replaces the earlier one.
        tracker = analyticsInstance.newTracker(getTrackingId());
        // Enable reporting of uncaught exceptions.
        tracker.enableExceptionReporting(true);
        // Enable advertising features.
        tracker.enableAdvertisingIdCollection(true);
        // Enable automatic activity tracking.
        tracker.enableAutoActivityTracking(true);
    }

    /**
     * Shorthand that sends with an empty label; the item string becomes the event action.
     */
    public static void sendEvent(String appView, String item) {
        sendScreenEvent(appView, item, "");
    }

    public static void sendScreenEvent(String appView, String action, String label) {
        // Null until init has run, in which case nothing is sent or logged.
        if (tracker != null) {
            // Set screen name.
            tracker.setScreenName(appView);

            // Send the event.
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(AppFramework.getContext().getResources().getString(R.string.app_name))
                    .setAction(action)
                    .setLabel(label);
            tracker.send(eventBuilder.build());

            logEventDebug(appView, "app", action, label);
        }
    }

    /**
     * Builds a framed block with one field per line and writes it through Logger in a single call.
     */
    private static void logEventDebug(String screenName, String category, String action, String label) {
        StringBuilder sb = new StringBuilder(" " + "\n");
        sb.append(" --------------------------------------------- " + "\n");
        sb.append("GoogleAnalytics Event " + "\n");
        sb.append("-- ScreenName: " + screenName + "\n");
        sb.append("-- Category: " + category + "\n");
        sb.append("-- Action: " + action + "\n");
        sb.append("-- Label: " + label + "\n");
        sb.append(" ------------------------------------------------" + "\n");
        Logger.log(sb.toString());
    }

    private static String getTrackingId() {
        return ConfigManager.getString("libCommons", "Analytics", "GoogleTrackId");
    }
}
