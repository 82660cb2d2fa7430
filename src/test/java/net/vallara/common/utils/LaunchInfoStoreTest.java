/*
 * Checks launch bookkeeping and identity caching. Each loadLaunchInfo call counts as one more
 * launch after the one recorded at application start. The identity part waits for the start-up
 * fetch to finish so it cannot race, then clears AppIdentity's cached ids. It checks that the
 * advertising id becomes the unique id, is delivered on the main looper and is saved in
 * preferences.
 */
package net.vallara.common.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.LaunchStats;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchInfoStoreTest {

    /**
     * Polls up to 250 times, 20 ms apart, idling the main looper, then asserts the condition.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Nulls AppIdentity's cached ids so the next read recomputes them.
     */
    private static void forgetIds() {
        ReflectionHelpers.setStaticField(AppIdentity.class, "uniqueId", null);
        ReflectionHelpers.setStaticField(AppIdentity.class, "advertisingId", null);
    }

    @Test
    public void launchIdsCountUpAndIdentityIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Application start has already counted launch 1.
        assertEquals(1, LaunchStats.getLaunchCount());
        for (int launch = 2; launch <= 3; launch++) {
            LaunchInfoStore.loadLaunchInfo(app);
            assertEquals(launch, LaunchStats.getLaunchCount());
            assertEquals(1, LaunchInfoStore.getFirstLaunchInfo().launchId);
            // The last launch is the previous one, and the first launch id stays 1 however many
            // loads follow.
            assertEquals(launch - 1, LaunchInfoStore.getLastLaunchInfo().launchId);
        }

        // The app start's own fetch ends first.
        idleUntil(() -> ReflectionHelpers.getStaticField(AppFramework.class, "customerUserId") != null);
        forgetIds();
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        assertEquals(adId, AppIdentity.getAdvertisingId(app));
        List<String> got = new ArrayList<>();
        // Appends whether the callback ran on the main looper, so the expected value ends in
        // "true".
        AppIdentity.fetchUniqueIdAsync(id -> got.add(id + (Looper.myLooper() == Looper.getMainLooper())));
        idleUntil(() -> !got.isEmpty());
        assertEquals(adId + "true", got.get(0));
        assertEquals(adId, app.getSharedPreferences("framework_application", Context.MODE_PRIVATE)
                .getString("hs.app.application.uniqueId", null));

        // Even with the advertising-id preferences and the cached ids cleared, the unique id must
        // still equal the saved one.
        app.getSharedPreferences("standin_advertising_id", Context.MODE_PRIVATE).edit().clear().commit();
        forgetIds();
        assertEquals(adId, AppIdentity.getUniqueId());
    }
}
