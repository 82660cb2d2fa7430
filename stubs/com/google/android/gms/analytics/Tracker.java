// Stand-in for the Google Analytics SDK Tracker: instead of dispatching, it keeps every hit it
// is sent. Each kept hit is the sent map plus "tracking_id" (the id the tracker was created
// with) and "screen_name" (the screen name set at send time, absent if none was set).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    private String screenName;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * These three flags are only stored, while Google Analytics acts on them, e.g. by reporting
     * crashes.
     */
    public synchronized void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public synchronized void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public synchronized void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tracking_id", trackingId);
        if (screenName != null) {
            hit.put("screen_name", screenName);
        }
        sentHits.add(Collections.unmodifiableMap(hit));
    }

    // ---- test hooks ----

    /** Hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sentHits);
    }

    public String getTrackingId() {
        return trackingId;
    }
}
