/*
 * Checks that sessions and analytics follow the app's activities. Two splash activities started
 * together produce one session-start event and one Flurry session, which ends only after both
 * stop. EventLogger adds the app name as themeName to each Flurry event. AnalyticsTracker sends
 * Google Analytics hits with the app name as category.
 */
package com.tormerio.app.framework;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.lantavel.theme.SplashActivity;
import com.lantavel.theme.d.AnalyticsTracker;
import com.lantavel.theme.d.EventLogger;
import com.lantavel.theme.darkknight.R;
import com.tormerio.commons.event.EventCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void sessionsFollowActivitiesAndEventsReachGaAndFlurry() {
        Application app = RuntimeEnvironment.getApplication();
        String name = app.getString(R.string.app_name);
        List<String> posted = new ArrayList<>();
        // Collects session-start notifications.
        EventCenter.addObserver("hs.diverse.session.SESSION_START", (event, info) -> posted.add(event));

        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class).setup();
        // Two running activities share one session: one notification and one Flurry session.
        assertEquals(1, posted.size());
        assertEquals(1, FlurryAgent.getSessionCount());

        EventLogger.logEvent("ev", "k", "v");
        FlurryAgent.RecordedEvent ev = FlurryAgent.getRecordedEvents().get(FlurryAgent.getRecordedEvents().size() - 1);
        // The recorded event keeps its name and the k=v parameter, and gains the app name under
        // themeName.
        assertEquals("ev " + name + " v", ev.name + " " + ev.parameters.get("themeName") + " " + ev.parameters.get("k"));

        // sendEvent produces an empty label and uses its first argument as the screen name;
        // sendScreenEvent passes all three values through.
        AnalyticsTracker.sendEvent("Main", "apply");
        AnalyticsTracker.sendScreenEvent("Card", "tap", "neon");
        List<List<String>> sent = new ArrayList<>();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(app).getTrackers().get(0).getSentHits()) {
            sent.add(Arrays.asList(hit.get("category"), hit.get("action"), hit.get("label"), hit.get("screen_name")));
        }
        assertEquals(Arrays.asList(Arrays.asList(name, "apply", "", "Main"), Arrays.asList(name, "tap", "neon", "Card")), sent);

        // Stopping the first activity keeps the session open; it ends only when the second one
        // stops too.
        first.pause().stop();
        assertEquals(1, FlurryAgent.getSessionCount());
        second.pause().stop();
        assertEquals(0, FlurryAgent.getSessionCount());
    }
}
