/*
 * Checks the order in which CountryCodeManager picks a country code: SIM country, then network
 * country, then an IP lookup, then the default locale. It also checks that an IP result is saved
 * and served again when offline. IpLocaleServer answers the lookup on a fixed local port with a
 * given key and country. Each step resets the singleton through fresh() and polls, because the
 * code arrives asynchronously.
 */
package com.tormerio.commons.countrycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tormerio.commons.iplocale.IpLocaleFetcher;
import com.tormerio.commons.storage.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.IpLocaleServer;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeManagerTest {
    /**
     * Preferences key under which the manager saves an IP-derived code.
     */
    private static final String SAVED = "hs.app.countrycode.PREF_KEY_COUNTRYCODE";

    @Test
    public void takesSimThenNetworkThenSignedIpLookupThenLocaleAndCachesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Japan as the default locale makes JP the last fallback.
        Locale.setDefault(Locale.JAPAN);
        // With the server started under "another-key", the lookup reports failure, so nothing is
        // cached and the locale wins.
        IpLocaleServer server = IpLocaleServer.start(8719, "another-key", "de");
        try {
            boolean[] result = new boolean[2];
            new IpLocaleFetcher(app).fetchIpLocale((success, fetcher) -> {
                result[0] = true;
                result[1] = success;
            }, null);
            await(() -> result[0]);
            assertTrue(result[0] && !result[1]);
            assertEquals("", new IpLocaleFetcher(app).getCachedIpLocale());
            assertEquals("JP", fresh("JP"));
            // The locale fallback is not written under the saved key.
            assertEquals("", Preferences.getInstance().getStringDirect(SAVED, ""));
        } finally {
            server.stop();
        }
        // A network country beats the locale and is upper-cased.
        phone.setNetworkCountryIso("fr");
        assertEquals("FR", fresh("FR"));
        // The SIM country beats the network one and is trimmed, so "us " gives US.
        phone.setSimCountryIso("us ");
        assertEquals("US", fresh("US"));

        // With SIM and network cleared and the lookup succeeding, DE is returned and also saved.
        phone.setSimCountryIso("");
        phone.setNetworkCountryIso("");
        server = IpLocaleServer.start(8719, "standin-iplocale-key", "de");
        try {
            assertEquals("DE", fresh("DE"));
            assertEquals("DE", Preferences.getInstance().getStringDirect(SAVED, ""));
        } finally {
            server.stop();
        }
        // Offline, with no SIM or network, the code saved earlier is served, not the locale's.
        CountryCodeManager.instance = null;
        CountryCodeManager offline = CountryCodeManager.getInstance();
        Thread.sleep(200);
        assertEquals("DE", offline.getCountryCode());
    }

    /**
     * Drops the singleton so that getInstance builds a manager that resolves again, then waits for
     * the expected code. On timeout it returns the current value, so the caller's assertion shows
     * what was actually found.
     */
    private static String fresh(String awaited) throws InterruptedException {
        CountryCodeManager.instance = null;
        CountryCodeManager manager = CountryCodeManager.getInstance();
        await(() -> awaited.equals(manager.getCountryCode()));
        return manager.getCountryCode();
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper each time so results
     * posted there are delivered. It returns silently on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
