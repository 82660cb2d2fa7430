/*
 * Forwards the given Context to AnalyticsManager.initialize through one static entry point.
 */
package net.vallara.common.analytics.core;

import android.content.Context;

public class AnalyticsBootstrap {
    public static void init(Context context) {
        AnalyticsManager.initialize(context);
    }
}
