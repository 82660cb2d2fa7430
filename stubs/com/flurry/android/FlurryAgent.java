// Stand-in for the Flurry Analytics SDK agent: nothing is sent anywhere. logEvent returns
// kFlurryEventFailed until init() got a non-empty key and while no session is active; inside a
// session the event is kept (see getRecordedEvents()) and kFlurryEventRecorded returned.
// Sessions are counted per onStartSession call: the start that opens a session (count 0 -> 1,
// after init) calls the listener's onSessionStarted(); onEndSession closes it when the count
// drops back to 0. Thread-safe.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryStandIn";

    private static String apiKey;
    private static boolean captureUncaughtExceptions;
    private static boolean logEnabled;
    private static boolean logEvents;
    private static FlurryAgentListener listener;
    private static int sessionCount;
    private static final List<RecordedEvent> recorded = new ArrayList<RecordedEvent>();

    private FlurryAgent() {
    }

    /** An empty key leaves the agent uninitialised. */
    public static synchronized void init(Context context, String key) {
        apiKey = (key == null || key.length() == 0) ? null : key;
    }

    public static synchronized void setCaptureUncaughtExceptions(boolean capture) {
        // Only stored: unlike Flurry, this stub installs no uncaught-exception handler.
        captureUncaughtExceptions = capture;
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** With logging enabled too, each recorded event is written to logcat. */
    public static synchronized void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static synchronized void setFlurryAgentListener(FlurryAgentListener agentListener) {
        listener = agentListener;
    }

    /** Ignored before init. */
    public static void onStartSession(Context context) {
        FlurryAgentListener toCall = null;
        synchronized (FlurryAgent.class) {
            if (apiKey == null) {
                return;
            }
            sessionCount++;
            if (sessionCount == 1) {
                toCall = listener;
            }
        }
        if (toCall != null) {
            toCall.onSessionStarted();
        }
    }

    public static synchronized void onEndSession(Context context) {
        if (sessionCount > 0) {
            sessionCount--;
        }
    }

    public static synchronized FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters) {
        if (apiKey == null || sessionCount == 0 || eventName == null) {
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        RecordedEvent event = new RecordedEvent(eventName, parameters);
        recorded.add(event);
        if (logEnabled && logEvents) {
            Log.d(TAG, "event " + eventName + " " + event.parameters);
        }
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    // ---- test hooks ----

    /** An event kept by logEvent. */
    public static final class RecordedEvent {
        public final String name;
        public final Map<String, String> parameters;

        RecordedEvent(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = parameters == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, String>(parameters));
        }
    }

    /** Events recorded so far, oldest first. */
    public static synchronized List<RecordedEvent> getRecordedEvents() {
        return new ArrayList<RecordedEvent>(recorded);
    }

    public static synchronized int getSessionCount() {
        return sessionCount;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }
}
