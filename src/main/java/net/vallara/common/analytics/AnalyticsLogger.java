package net.vallara.common.analytics;

import java.util.HashMap;
import java.util.Map;

import net.vallara.common.analytics.core.AnalyticsManager;
import net.vallara.common.utils.Logger;

/**
 * The app's event logger; events go out through the analytics manager's back ends.
 */
public class AnalyticsLogger {
    public static void logEvent(String eventName, String key, String value) {
        Map<String, String> eventValues = new HashMap<>();
        // A map holding just this one pair.
        eventValues.put(key, value);
        logEvent(eventName, eventValues);
    }

    public static void logEvent(String eventName, Map<String, String> eventValues) {
        Logger.debug("AnalyticsLogger", eventName + " " + eventValues);
        // AnalyticsManager drops the event when it has not been initialized.
        AnalyticsManager.logEvent(eventName, eventValues);
    }

    /**
     * The framework's own events; values are sent as text.
     */
    public static void logInternalEvent(String eventName, Map<String, Object> eventValues) {
        Map<String, String> textValues = new HashMap<>();
        for (Map.Entry<String, Object> entry : eventValues.entrySet()) {
            // String.valueOf turns 3 into "3" and null into "null".
            textValues.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        logEvent(eventName, textValues);
    }
}
