/*
 * Verifies the Flurry event store. An event logged with no session running is written to the
 * FlurryData table of flurry.db. Starting a session replays it to FlurryAgent and deletes the row.
 * The second round shows that an event already replayed is not sent again. The helpers poll the
 * row count and the recorded-event count while idling the main looper.
 */
package net.vallara.common.analytics.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

import net.vallara.common.analytics.AnalyticsLogger;
import net.vallara.common.analytics.core.AnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FlurryLoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesFailedEventsAndReplaysThemOnceOnSessionStart() throws Exception {
        AnalyticsLogger.logEvent("stored", "k", "v");
        // No session is running yet, so the event goes to the store instead of FlurryAgent.
        await(() -> rows() == 1);
        AnalyticsManager.startSession(app);
        await(() -> count("stored") == 1);
        assertEquals("v", FlurryAgent.getRecordedEvents().get(0).parameters.get("k"));
        await(() -> rows() == 0);

        AnalyticsManager.stopSession();
        AnalyticsLogger.logEvent("second", "k", "w");
        await(() -> rows() == 1);
        AnalyticsManager.startSession(app);
        await(() -> count("second") == 1);
        // The count is still one because the first event's row was deleted after its replay and is
        // not resent.
        assertEquals(1, count("stored"));
    }

    private long rows() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("flurry.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "FlurryData");
        } catch (RuntimeException notYet) {
            // The database may not exist yet, and returning -1 keeps await polling instead of
            // failing.
            return -1;
        }
    }

    private static long count(String name) {
        return FlurryAgent.getRecordedEvents().stream().filter(e -> e.name.equals(name)).count();
    }

    /**
     * Polls up to 250 times, 20 ms apart, idling the main looper on each pass; the final assert
     * makes a timeout fail the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
