/*
 * Sends analytics events through FlurryAgent and keeps any event whose logging reports failure in
 * a local SQLite table so it can be replayed later. The constructor checks that the agent class
 * can be loaded, starts a background handler thread, opens the store and reads the key and store
 * switch from ConfigManager. With a key, it initialises the agent with a listener that replays
 * stored events when a session starts. logEvent logs directly and, on a failed status, posts an
 * insert to the handler thread, while replay posts a load, resend and delete pass to that same
 * thread.
 */
package net.vallara.common.analytics.flurry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryEventRecordStatus;
import com.tormerio.app.framework.LaunchStats;
import com.tormerio.commons.config.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.vallara.common.utils.Logger;

@SuppressWarnings("WeakerAccess")
public class FlurryLogger {

    private static final String TAG = "FlurryLogger";


    /**
     * Overwritten first thing in the constructor; when false, context, handler, store and
     * flurryKey stay null, so the public methods test this flag instead of testing those fields
     * for null.
     */
    private boolean flurryAvailable = true;
    private boolean eventStoreEnabled = true;
    private Context context;
    /**
     * Set only after onStartSession has been called and cleared by stopSession, so the agent's end
     * call is made only for a session this object started.
     */
    private boolean started;

    private FlurryStore store;
    private Handler handler;
    private String flurryKey;

    /**
     * Referencing FlurryAgent.class makes the class load; if the library is absent this throws
     * NoClassDefFoundError, which is caught so the app keeps running with logging turned off.
     */
    private static boolean isFlurryAvailable() {
        try {
            FlurryAgent.class.getName();
            return true;
        } catch (NoClassDefFoundError error) {
            return false;
        }
    }

    public FlurryLogger(Context context) {
        flurryAvailable = isFlurryAvailable();

        if (!flurryAvailable) {
            return;
        }

        this.context = context;

        // All database work is posted to this single background-priority thread, so inserts and
        // replays run one at a time and never on the caller's thread.
        HandlerThread handlerThread = new HandlerThread("framework.flurry_logger",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        store = new FlurryStore(context);

        flurryKey = ConfigManager.getString("libCommons", "Analytics", "FlurryKey");
        // This flag gates both the caching of failed events in logEvent and the whole replay in
        // logStoredEvents.
        eventStoreEnabled = ConfigManager.getBoolean(true,
                new String[]{"libCommons", "Analytics", "EnableFlurryEventStore"});

        // With no key the agent is never initialised and no listener is set, so stored events are
        // never replayed and startSession refuses to start.
        if (TextUtils.isEmpty(flurryKey)) {
            Logger.error(TAG, "Flurry key is empty");
        } else {
            FlurryAgent.init(context, flurryKey);
            FlurryAgent.setCaptureUncaughtExceptions(true);

            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);

            // The listener is the only caller of logStoredEvents, so replay happens once per
            // session start.
            FlurryAgent.setFlurryAgentListener(new FlurryAgentListener() {
                @Override
                public void onSessionStarted() {
                    logStoredEvents();
                }
            });
        }
    }

    /**
     * The key is checked before flurryAvailable; when the agent is missing flurryKey is null,
     * which TextUtils.isEmpty treats as empty, so this takes the error branch.
     */
    public void startSession(Context context) {
        if (TextUtils.isEmpty(flurryKey)) {
            Logger.error("Flurry key is empty");
        } else if (flurryAvailable) {
            FlurryAgent.onStartSession(context);
            started = true;
        }
    }

    /**
     * started is reset in both branches, so a second stop in a row only logs the message.
     */
    public void stopSession() {
        if (!flurryAvailable) {
            return;
        }
        if (started) {
            FlurryAgent.onEndSession(context);
        } else {
            Logger.info("FlurryLogger", "!!!!!!!!!!!!!!!!!!!! stop() with isStarted as FALSE");
        }
        started = false;
    }

    public void logEvent(final String eventName, final Map<String, String> eventValues) {
        if (!flurryAvailable) {
            return;
        }
        // Null names are dropped before reaching the agent or the store; eventValues is passed on
        // as given.
        if (eventName == null) {
            return;
        }
        FlurryEventRecordStatus resultStatus = FlurryAgent.logEvent(eventName, eventValues);
        Logger.info(TAG, "logEvent() " + resultStatus + ", event name = " + eventName);
        // Only kFlurryEventFailed leads to caching; any other status counts as delivered.
        // LaunchStats.isPendingComplete is checked when the posted task runs, not when the event
        // was logged.
        if (resultStatus == FlurryEventRecordStatus.kFlurryEventFailed && eventStoreEnabled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // cache the failed event to the database for a later retry
                    if (!LaunchStats.isPendingComplete()) {
                        Logger.info(TAG, "logEvent() " +
                                "cache a new FlurryItem, event id = " + eventName + ", value = " + String.valueOf(eventValues));
                        // The count is the new row id, 0 if the values could not be serialized, or
                        // -1 if the database could not be opened or the insert failed.
                        long count = store.insertEvent(eventName, eventValues);
                        Logger.info(TAG, "logEvent() insert flurry count = " + count);
                    }
                }
            });
        }
    }

    /**
     * Returns before posting anything when the store is disabled.
     */
    private void logStoredEvents() {
        if (!eventStoreEnabled) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the same handler thread as the inserts in logEvent. Loading,
                // replaying and deleting therefore never interleave with a new insert.
                HashMap<Long, FlurryStore.StoredEvent> flurryMap = store.loadEvents();
                // An empty map also covers a database that could not be opened, since loadEvents
                // returns an empty map in that case.
                if (flurryMap.isEmpty()) {
                    Logger.info(TAG, "logStoredFlurry(), stored flurry list is empty");
                    return;
                }
                // Read once, so every event in this pass is judged against the same value; when it
                // is true, failed resends are deleted too instead of being kept for another try.
                boolean pendingComplete = LaunchStats.isPendingComplete();
                // The row ids to delete: events that were sent, plus events given up on.
                ArrayList<String> idsToDelete = new ArrayList<>();
                for (Map.Entry<Long, FlurryStore.StoredEvent> entry : flurryMap.entrySet()) {
                    long itemId = entry.getKey();
                    FlurryStore.StoredEvent item = entry.getValue();
                    FlurryEventRecordStatus resultStatus = FlurryAgent.logEvent(item.eventName, item.eventValues);
                    // Example: stored rows 4, 7 and 9; if row 7 fails and pendingComplete is
                    // false, idsToDelete becomes ["4", "9"] and row 7 stays for the next session
                    // start.
                    if (FlurryEventRecordStatus.kFlurryEventFailed == resultStatus && !pendingComplete) {
                        continue;
                    }
                    idsToDelete.add(String.valueOf(itemId));
                    Logger.info(TAG, "logStoredFlurry() status=" + resultStatus + " " + itemId + "=" + item.eventName);
                }

                // deleteEvents returns at once on an empty list, so a pass in which every resend
                // failed makes no further database call.
                store.deleteEvents(idsToDelete);
                Logger.info(TAG, "logStoredFlurry() success");
            }
        });
    }

    /**
     * One table holds the event name as text and the serialized values as a blob; SQLite's
     * implicit rowid is the key that loadEvents returns and deleteEvents deletes by.
     */
    private static class FlurryStore extends SQLiteOpenHelper {

        private static final String DATABASE_FILE_NAME = "flurry.db";
        private static final String TABLE_NAME = "FlurryData";
        private static final String KEY_EVENT_NAME = "event_name";
        private static final String KEY_EVENT_VALUES = "event_value";
        private static final int DATABASE_VERSION = 1;

        FlurryStore(Context context) {
            super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Column order comes from HashMap iteration, which does not matter because readEvents
         * looks columns up by name.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();

            try {
                Map<String, String> tableColumns = new HashMap<>();
                tableColumns.put(KEY_EVENT_NAME, "text");
                tableColumns.put(KEY_EVENT_VALUES, "blob");
                createTable(db, TABLE_NAME, tableColumns);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }

        /**
         * Pairs a name with its deserialized values; the replay loop in the outer class reads
         * these private fields directly.
         */
        private static class StoredEvent {
            private String eventName;
            private Map<String, String> eventValues;

            StoredEvent(String eventName, Map<String, String> eventValues) {
                this.eventName = eventName;
                this.eventValues = eventValues;
            }
        }

        /**
         * Values go through Java serialization, so a map that is not Serializable makes
         * writeObject throw an IOException, and 0 is returned before the database is opened.
         */
        long insertEvent(String eventName, Map<String, String> eventValues) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_EVENT_NAME, eventName);

            ObjectOutputStream objectOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(eventValues);

                byte valuedata[] = byteArrayOutputStream.toByteArray();
                contentValues.put(KEY_EVENT_VALUES, valuedata);
            } catch (IOException e) {
                return 0;
            } finally {
                try {
                    if (objectOutputStream != null) {
                        objectOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            SQLiteDatabase database = openDatabase();
            if (null != database) {
                return database.insert(TABLE_NAME, null, contentValues);
            }
            return -1;
        }

        /**
         * Any failure to open is reported as an analytics event carrying the exception message and
         * turned into a null return, which each caller checks.
         */
        private SQLiteDatabase openDatabase() {
            SQLiteDatabase database = null;
            try {
                database = getWritableDatabase();
            } catch (Exception e) {
                Map<String, String> exceptionContext = new HashMap<>();
                exceptionContext.put("Exception", e.getMessage());
                FlurryAgent.logEvent("FLURRYLOGGER_CANT_getWritableDatabase", exceptionContext);
            }
            return database;
        }

        /**
         * Returns an empty map rather than null when the database cannot be opened, so the replay
         * needs no null check.
         */
        HashMap<Long, StoredEvent> loadEvents() {
            SQLiteDatabase database = openDatabase();
            if (null != database) {
                return readEvents(database);
            }
            return new HashMap<>();
        }

        /**
         * All deletions share one transaction; if any delete throws, setTransactionSuccessful is
         * skipped and endTransaction rolls back every listed row. The ids are the row ids read by
         * readEvents, turned into strings by the replay loop.
         */
        void deleteEvents(ArrayList<String> idsToDelete) {
            if (idsToDelete == null || idsToDelete.isEmpty()) {
                return;
            }

            SQLiteDatabase database = null;
            try {
                database = openDatabase();
                if (null != database) {
                    database.beginTransaction();
                    for (String item : idsToDelete) {
                        database.delete(TABLE_NAME, "rowid = " + item, null);
                    }
                    database.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Logger.info(TAG, Log.getStackTraceString(e));
            } finally {
                // Only a database that was opened is ended and closed; closing means the next
                // getWritableDatabase call reopens the file.
                if (database != null) {
                    try {
                        database.endTransaction();
                        database.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private HashMap<Long, StoredEvent> readEvents(SQLiteDatabase database) {
            HashMap<Long, StoredEvent> events = new HashMap<>();
            Cursor cursor = null;

            try {
                // rowid is requested by name because the table declares no key column of its own.
                cursor = database.query(TABLE_NAME, new String[]{"rowid", KEY_EVENT_NAME, KEY_EVENT_VALUES}, null, null, null, null, null);
                if (cursor == null) {
                    return events;
                }
                Logger.info(TAG, "getFlurryItems(), cursor count = " + cursor.getCount());

                while (cursor.moveToNext()) {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex(KEY_EVENT_VALUES)));
                    ObjectInputStream objectInputStream = null;
                    try {
                        // A corrupt stream header throws IOException here, so that row is skipped
                        // before its id is read.
                        objectInputStream = new ObjectInputStream(byteArrayInputStream);
                        long itemId = cursor.getLong(cursor.getColumnIndex("rowid"));
                        String eventName = cursor.getString(cursor.getColumnIndex(KEY_EVENT_NAME));
                        Logger.info(TAG, "id" + "   " + itemId + "  " + "eventName" + "  " + eventName);
                        // A row skipped by an IOException never enters the map, so replay never
                        // deletes it and it stays in the table.
                        Map<String, String> eventValues = (Map<String, String>) objectInputStream.readObject();
                        events.put(itemId, new StoredEvent(eventName, eventValues));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // stop reading at an entry whose class cannot be resolved
                        break;
                    } catch (IOException e) {
                        // Only the current row is lost; the loop moves on to the next row.
                        e.printStackTrace();
                    } finally {

                        try {
                            if (objectInputStream != null) {
                                objectInputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            byteArrayInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (Exception e) {
                // Any other exception ends the read, but the rows collected so far are still
                // returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return events;
        }

        /**
         * Builds, for example, "CREATE TABLE IF NOT EXISTS FlurryData (event_name text,
         * event_value blob);". With two columns, index is 1 after the first column, which is below
         * size 2, so a comma follows it. After the second column index is 2, so no comma is added.
         */
        private static void createTable(SQLiteDatabase sqLiteDatabase, String tableName, Map<String, String> columns) {
            StringBuilder createSql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
            createSql.append(tableName).append(" (");

            int size = columns.size();
            int index = 0;
            for (String column : columns.keySet()) {
                index++;
                String columnType = columns.get(column);
                createSql.append(column).append(" ").append(columnType);
                if (index < size) {
                    createSql.append(", ");
                }
            }

            createSql.append(");");

            sqLiteDatabase.execSQL(createSql.toString());
        }
    }

}
