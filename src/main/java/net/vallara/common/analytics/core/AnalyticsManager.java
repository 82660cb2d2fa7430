/*
 * Creates the Flurry logger and the Facebook analytics once, on the first initialize call, and
 * forwards events and session start and stop to Flurry. Until initialize has run, every forwarding
 * call is dropped without effect and getFacebookAnalytics returns null.
 */
package net.vallara.common.analytics.core;

import android.content.Context;

import java.util.Map;

import net.vallara.common.analytics.flurry.FacebookAnalytics;
import net.vallara.common.analytics.flurry.FlurryLogger;

/**
 * Owns the analytics back ends: events go to Flurry, and Facebook records the app's activation.
 */
public class AnalyticsManager {
    private static FlurryLogger flurryLogger;
    private static FacebookAnalytics facebookAnalytics;

    public static synchronized void initialize(Context context) {
        // Inside the synchronized method this check makes repeat calls do nothing. flurryLogger
        // also serves as the initialized flag for both back ends.
        if (flurryLogger == null) {
            flurryLogger = new FlurryLogger(context);
            facebookAnalytics = new FacebookAnalytics();
            facebookAnalytics.initialize(context);
        }
    }

    public static FacebookAnalytics getFacebookAnalytics() {
        return facebookAnalytics;
    }

    public static void logEvent(String eventName, Map<String, String> eventValues) {
        if (flurryLogger != null) {
            flurryLogger.logEvent(eventName, eventValues);
        }
    }

    public static void startSession(Context context) {
        if (flurryLogger != null) {
            flurryLogger.startSession(context);
        }
    }

    public static void stopSession() {
        if (flurryLogger != null) {
            flurryLogger.stopSession();
        }
    }
}
