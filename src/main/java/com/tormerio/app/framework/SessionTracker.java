/*
 * Counts started activities to mark app sessions. The first start posts the session-start event
 * and starts an analytics session, and the stop that brings the count back to zero stops that
 * session. Creation, stop and destruction are logged for debugging.
 */
package com.tormerio.app.framework;

import android.app.Activity;

import com.tormerio.commons.event.EventCenter;

import net.vallara.common.analytics.core.AnalyticsManager;
import net.vallara.common.utils.Logger;

/**
 * Activity lifecycle hooks: a session runs from the first started activity to the last stop.
 */
public class SessionTracker {
    private static int startedCount;

    public static void onActivityCreated(Activity activity) {
        Logger.debug("framework", "create " + activity.getClass().getSimpleName());
    }

    public static void onActivityStarted(Activity activity) {
        // Post-increment compares the old value, so only the step from 0 to 1 opens a session.
        if (startedCount++ == 0) {
            EventCenter.postEvent("hs.diverse.session.SESSION_START");
            AnalyticsManager.startSession(activity);
        }
    }

    public static void onActivityStopped(Activity activity, boolean backPressed) {
        Logger.debug("framework", "stop " + activity.getClass().getSimpleName() + " backPressed=" + backPressed);
        // The guard keeps the count from going negative when a stop arrives without a matching
        // start.
        if (startedCount > 0 && --startedCount == 0) {
            AnalyticsManager.stopSession();
        }
    }

    public static void onActivityDestroyed(Activity activity) {
        Logger.debug("framework", "destroy " + activity.getClass().getSimpleName());
    }
}
