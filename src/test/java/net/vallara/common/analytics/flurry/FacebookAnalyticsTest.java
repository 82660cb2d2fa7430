/*
 * Checks that the Facebook SDK is initialised with the configured application id once start-up
 * work has run, and that the wrapper still accepts calls after release.
 */
package net.vallara.common.analytics.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.FacebookSdk;

import net.vallara.common.analytics.core.AnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookAnalyticsTest {

    @Test
    public void startsWithTheAppAndDropsEventsAfterRelease() {
        // Runs the tasks queued during application start, which the initialisation assertions
        // depend on.
        shadowOf(Looper.getMainLooper()).idle();
        FacebookAnalytics facebook = AnalyticsManager.getFacebookAnalytics();
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("000000000000000", FacebookSdk.getApplicationId());
        facebook.logEvent("theme_applied");
        facebook.release();
        // No assertion follows: the test only requires that logging after release, even with a
        // null argument, does not throw.
        facebook.logRegistration(null);
    }
}
