/*
 * Checks under Robolectric that starting the application sets up the app framework and its
 * analytics, while AppsFlyer tracking stays unstarted.
 */
package com.lantavel.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.LaunchStats;

import net.vallara.common.utils.AppIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheFrameworkAndKeepsAttributionBehindConsent() {
        // Startup can post work to the main looper, so the looper is drained before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ThemeApplication);
        assertEquals(RuntimeEnvironment.getApplication(), AppFramework.getContext());
        // One launch is expected because the runner creates the application once for this test.
        assertEquals(1, LaunchStats.getLaunchCount());
        assertTrue(FlurryAgent.isInitialized());
        assertEquals("UA-00000000-1",
                GoogleAnalytics.getInstance(AppFramework.getContext()).getTrackers().get(0).getTrackingId());
        assertFalse(AppIdentity.getUniqueId().isEmpty());
        // Startup on its own must not start AppsFlyer tracking.
        assertFalse(AppsFlyerLib.getInstance().isTrackingStarted());
    }
}
