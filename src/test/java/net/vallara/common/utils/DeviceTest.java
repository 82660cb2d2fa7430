/*
 * Covers several device helpers: the VPN check against live network interfaces, the rooted check
 * through Build tags, retried content-provider calls and the main-looper timer. Robolectric's
 * provider registry and its looper clock drive the last two cases.
 */
package net.vallara.common.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;

import net.vallara.common.timer.HandlerTimer;

import java.net.NetworkInterface;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static boolean up(String name) throws Exception {
        NetworkInterface ni = NetworkInterface.getByName(name);
        // An interface counts as up only if it exists, is up and has at least one address.
        return ni != null && ni.isUp() && !ni.getInterfaceAddresses().isEmpty();
    }

    @Test
    public void deviceChecks() throws Exception {
        // The expected value is computed the same way on the host, so the test holds with or
        // without a VPN.
        assertEquals(up("tun0") || up("ppp0"), DeviceEnvironment.isVpnActive());
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        // "test-keys" among the tags is enough for isRooted to report true.
        assertTrue(DeviceEnvironment.isRooted());
    }

    @Test
    public void providerCallIsRetriedUntilAnswered() {
        // The counter is an array so the anonymous provider can increment it.
        int[] calls = {0};
        ShadowContentResolver.registerProviderInternal("t.provider", new ContentProvider() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                // Returns null on the first three calls and echoes extras on the fourth.
                return ++calls[0] < 4 ? null : extras;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Bundle answer = new Bundle();
        assertSame(answer, ProviderCaller.callProvider(Uri.parse("content://t.provider"), "m", null, answer));
        // Four calls show callProvider retried after each null and stopped at the first non-null
        // Bundle, which it returned as is.
        assertEquals(4, calls[0]);
        // An unregistered authority yields null rather than an exception.
        assertNull(ProviderCaller.callProvider(Uri.parse("content://t.unknown"), "m", null, answer));
    }

    @Test
    public void timerRunsAfterDelayUnlessCancelled() {
        List<String> ran = new ArrayList<>();
        new HandlerTimer().start(() -> ran.add("a"), 1000);
        HandlerTimer cancelled = new HandlerTimer();
        cancelled.start(() -> ran.add("b"), 500);
        // Cancelled before any time passes, so "b" never runs even though its 500 ms elapse below.
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(ran.isEmpty());
        // The extra millisecond reaches 1000 ms and runs only "a".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("a"), ran);
    }
}
