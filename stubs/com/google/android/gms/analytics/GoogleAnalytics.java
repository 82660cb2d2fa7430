// Stand-in for the Google Analytics SDK entry point: one instance per application context,
// handing out Trackers that keep the hits they are sent (see Tracker.getSentHits()).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context appContext;
    private final List<Tracker> trackers = new ArrayList<Tracker>();
    private int localDispatchPeriod;

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /** A new application context (e.g. a new test's Application) gets a fresh instance. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    public synchronized void setLocalDispatchPeriod(int seconds) {
        // Only stored: unlike Google Analytics, this stub never dispatches anything.
        localDispatchPeriod = seconds;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    // ---- test hooks ----

    /** Trackers created by this instance, oldest first. */
    public synchronized List<Tracker> getTrackers() {
        return new ArrayList<Tracker>(trackers);
    }
}
