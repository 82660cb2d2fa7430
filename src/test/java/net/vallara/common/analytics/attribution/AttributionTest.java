/*
 * Exercises the AppsFlyer-based attribution flow under Robolectric. The first test feeds
 * non-organic conversion data into AppsFlyerLib and grants consent. It then starts
 * AttributionManager and polls until the data arrives. It checks the parsed attribution, the
 * single result broadcast and the Flurry events derived from click and install times. The second
 * test calls AppsFlyerPublisher's private parsers and its bucket lookup through reflection, driven
 * by tables of inputs and expected outputs.
 */
package net.vallara.common.analytics.attribution;

import static net.vallara.common.analytics.attribution.AttributionManager.AttributionInfo.Gender.FEMALE;
import static net.vallara.common.analytics.attribution.AttributionManager.AttributionInfo.Gender.MALE;
import static net.vallara.common.analytics.attribution.AttributionManager.AttributionInfo.Gender.UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.tormerio.app.framework.ConsentManager;

import net.vallara.common.analytics.core.AnalyticsManager;
import net.vallara.common.utils.AppIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    @Test
    public void startsWithConsentAndRecordsTheConversionOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "fb");
        data.put("campaign", "spring");
        data.put("af_channel", "search");
        // The sale point after "prd" in this adset is read back below as the SalePoint value
        // "1.5".
        data.put("af_adset", "us-25+-m-prd1.5_x");
        data.put("click_time", "2099-01-01 00:00:00");
        // Click and install times are 400 seconds apart (6 min 40 s), which falls in the "m_5-10"
        // click-to-install bucket asserted below.
        data.put("install_time", "2099-01-01 00:06:40");
        // This is set before start because AppsFlyerLib copies the override when it delivers, and
        // it delivers conversion data only once per install.
        AppsFlyerLib.setConversionData(data);
        AnalyticsManager.startSession(app);
        // Consent is granted before start, and the assertions below then expect tracking to have
        // started.
        ConsentManager.setConsentState(ConsentManager.ConsentState.ACCEPTED);
        AttributionManager.start(app);
        // Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper on each pass
        // because AppsFlyerLib posts its conversion callback there; the loop stops as soon as raw
        // data is present.
        for (int i = 0; i < 250 && AttributionManager.getAttributionInfo(app).getRawData() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        AppsFlyerLib flyer = AppsFlyerLib.getInstance();
        assertTrue(flyer.isTrackingStarted());
        // AppsFlyerLib delivers only after startTracking and, when told to wait, after a non-empty
        // customer id, so the id set must be the app's unique id.
        assertEquals(AppIdentity.getUniqueId(), flyer.getCustomerUserId());
        AttributionManager.AttributionInfo info = AttributionManager.getAttributionInfo(app);
        // af_status "Non-organic" maps to NON_ORGANIC, and af_channel "search" makes isSearch
        // true.
        assertEquals("fb spring NON_ORGANIC search true", info.getMediaSource() + " " + info.getRawData().get("campaign")
                + " " + info.getAcquisitionType() + " " + info.getChannel() + " " + info.isSearch());
        // Exactly one result broadcast shows the conversion was handled a single time.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "hs.app.appsflyer.result".equals(intent.getAction())).count());
        // AppsFlyerLib saves its UID in SharedPreferences on first read, so both reads return the
        // same value.
        assertEquals(flyer.getAppsFlyerUID(app), AttributionManager.getFlyerUid());
        assertEquals("m_5-10", param("lib_1", "clicktoinstall"));
        assertEquals("s_downlimit-0", param("lib_1", "clicktodownloadtime"));
        assertEquals("1.5", param("ResolvedSalePoint", "SalePoint"));

        // Calls the private handler again with different data; the media source stays "fb", so a
        // repeat conversion does not overwrite the recorded one.
        Method record = AppsFlyerPublisher.class.getDeclaredMethod("recordInstallConversion", Map.class);
        record.setAccessible(true);
        record.invoke(AppsFlyerPublisher.getInstance(app), Collections.singletonMap("media_source", "other"));
        assertEquals("fb", AttributionManager.getAttributionInfo(app).getMediaSource());
    }

    @Test
    public void parsesAdsetsAndBucketsClickTimes() throws Exception {
        AppsFlyerPublisher publisher = new AppsFlyerPublisher();
        // Each row holds a method name, an input and the expected result; for example, "us-f+m-25"
        // yields MALE, and "prd1..2" or a bare "prd" yields "0".
        Object[][] cases = {
                {"parseAdsetAge", "[18-24-F]", "18-24"}, {"parseAdsetAge", "us-25+-x", "25+"},
                {"parseAdsetAge", "us-male", "unknown"}, {"parseAdsetAge", null, "unknown"},
                {"parseGender", "[18-24-F]", FEMALE}, {"parseGender", "[25-34-m]", MALE}, {"parseGender", "广告男", MALE},
                {"parseGender", "女性", FEMALE}, {"parseGender", "us-f-25", FEMALE}, {"parseGender", "us-f+m-25", MALE},
                {"parseGender", "women", UNKNOWN}, {"parseGender", "", UNKNOWN},
                {"extractSalePoint", "x_prd1.5_y", "1.5"}, {"extractSalePoint", "prd12", "12"},
                {"extractSalePoint", "prd1..2", "0"}, {"extractSalePoint", "x_prd", "0"}, {"extractSalePoint", "x", "0"},
        };
        for (Object[] c : cases) {
            Method m = AppsFlyerPublisher.class.getDeclaredMethod((String) c[0], String.class);
            m.setAccessible(true);
            // The message carries the method and input so a failing row can be identified.
            assertEquals(c[0] + " " + c[1], c[2], m.invoke(publisher, c[1]));
        }
        Method bucketOf = AppsFlyerPublisher.class.getDeclaredMethod("bucketOf", long.class, String[].class);
        bucketOf.setAccessible(true);
        // Each row names a static bucket table, a value in seconds and the expected label. A value
        // on a bound goes to the upper bucket (10 gives s_10-20), and -1 or 1000 days give the
        // empty string.
        Object[][] buckets = {
                {"clickToInstallBuckets", 0L, "s_0-10"}, {"clickToInstallBuckets", 10L, "s_10-20"},
                {"clickToInstallBuckets", 45L, "s_30-uplimit"}, {"clickToInstallBuckets", 3600L, "m_60-uplimit"},
                {"clickToInstallBuckets", 86400L, "d_1-2"}, {"clickToInstallBuckets", 1000 * 86400L, ""},
                {"clickToInstallBuckets", -1L, ""}, {"clickToDownloadBuckets", 0L, "s_0-5"},
                {"clickToDownloadBuckets", 59L, "s_30-60"}, {"clickToDownloadBuckets", 3600L, "s_60-uplimit"},
        };
        for (Object[] b : buckets) {
            Field field = AppsFlyerPublisher.class.getDeclaredField((String) b[0]);
            field.setAccessible(true);
            // field.get(null) reads the static table, which bucketOf receives as its String[]
            // argument.
            assertEquals(b[0] + " " + b[1], b[2], bucketOf.invoke(publisher, b[1], field.get(null)));
        }
    }

    /**
     * Returns the value of the key from the first recorded Flurry event with this name that
     * carries the key, or null if no event does.
     */
    private static String param(String event, String key) {
        for (FlurryAgent.RecordedEvent e : FlurryAgent.getRecordedEvents()) {
            if (e.name.equals(event) && e.parameters.containsKey(key)) {
                return e.parameters.get(key);
            }
        }
        return null;
    }
}
