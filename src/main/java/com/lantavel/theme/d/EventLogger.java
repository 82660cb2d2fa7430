package com.lantavel.theme.d;

import net.vallara.common.analytics.AnalyticsLogger;
import com.tormerio.app.framework.AppFramework;
import com.lantavel.theme.darkknight.R;

import java.util.HashMap;
import java.util.Map;

public class EventLogger {

    /**
     * Pass in event name, as well as key/value pair
     *
     * @param eventName
     * @param key
     * @param value
     */
    public static void logEvent(String eventName, String key, String value) {
        Map<String, String> customParameters = new HashMap<String, String>();
        // A key of "themeName" passed in replaces this value, since it is put afterwards.
        customParameters.put("themeName", AppFramework.getContext().getResources().getString(R.string.app_name));
        if (key != null && value != null) {
            customParameters.put(key, value);
        }
        AnalyticsLogger.logEvent(eventName, customParameters);
    }
}
