/*
 * Numbers the app's launches and keeps records of the first and the latest launch in
 * SharedPreferences. loadLaunchInfo first copies both records once from an older preferences file.
 * It then repairs the case where only one record exists, and builds the current record from the
 * app and OS versions, numbered one past the stored last launch. The stored last record is then
 * overwritten with the current one, while the in-memory last record keeps the previous launch,
 * except on the first run. State is static and shared, and init loads it at most once per process.
 */
package net.vallara.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchInfoStore {
    private static boolean initialized;
    private static String appId = "";
    private static Application application;
    private static LaunchInfo currentLaunchInfo;
    private static LaunchInfo lastLaunchInfo;
    private static LaunchInfo firstLaunchInfo;

    public static void setAppId(String appId) {
        LaunchInfoStore.appId = appId;
    }

    /**
     * Only the first call has any effect, and the currentLaunchInfo check also skips loading if
     * loadLaunchInfo was already called directly.
     */
    public static void init(Application application) {
        if (!LaunchInfoStore.initialized) {
            initialized = true;
            LaunchInfoStore.application = application;
            if (currentLaunchInfo == null) {
                loadLaunchInfo(application);
            }
        }
    }

    /**
     * Sets only the app ID and the application; it neither marks the store initialized nor loads
     * launch records.
     */
    public static void init(Application application, String appId) {
        setAppId(appId);
        LaunchInfoStore.application = application;
    }

    public static Application getApplication() {
        return application;
    }

    public static String getAppId() {
        return appId;
    }

    public static LaunchInfo getCurrentLaunchInfo() {
        return currentLaunchInfo;
    }

    public static LaunchInfo getLastLaunchInfo() {
        return lastLaunchInfo;
    }

    public static LaunchInfo getFirstLaunchInfo() {
        return firstLaunchInfo;
    }

    public static void loadLaunchInfo(Application application) {
        LaunchInfoStore.application = application;

        SharedPreferences preferences = application.getSharedPreferences(AppPrefix.getPrefix(application) + "_launch_info", Context.MODE_PRIVATE);
        File flagFile = new File(application.getFilesDir() + "launchinfoupdateflag");
        if (!flagFile.exists()) {  // only needs to run once, until the flag file exists.
            SharedPreferences oldPreferences = application.getSharedPreferences(AppPrefix.getPrefix(application) + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences newPreferences = application.getSharedPreferences(AppPrefix.getPrefix(application) + "_launch_info", Context.MODE_PRIVATE);
            // Uses commit so the values are written before the flag file is created. A key missing
            // from the old file is copied as null, which removes that key from the new file.
            newPreferences.edit().putString("hs.app.application.first_launch_info", oldPreferences.getString("hs.app.application.first_launch_info", null)).commit();
            newPreferences.edit().putString("hs.app.application.last_launch_info", oldPreferences.getString("hs.app.application.last_launch_info", null)).commit();

            try {
                flagFile.createNewFile();
            } catch (Exception e) {
            }
        }


        firstLaunchInfo = LaunchInfo.fromJson(preferences.getString("hs.app.application.first_launch_info", null));
        lastLaunchInfo = LaunchInfo.fromJson(preferences.getString("hs.app.application.last_launch_info", null));
        // If only one record survives, it stands in for the other and is written back, so the
        // branches below see either both records or neither.
        if (firstLaunchInfo == null && lastLaunchInfo != null) {
            firstLaunchInfo = lastLaunchInfo;
            preferences.edit().putString("hs.app.application.first_launch_info", firstLaunchInfo.toString()).apply();
        } else if (firstLaunchInfo != null && lastLaunchInfo == null) {
            lastLaunchInfo = firstLaunchInfo;
            preferences.edit().putString("hs.app.application.last_launch_info", lastLaunchInfo.toString()).apply();
        }

        currentLaunchInfo = new LaunchInfo();
        currentLaunchInfo.appVersionCode = AppInfo.getVersionCode(application);
        currentLaunchInfo.appVersion = AppInfo.getVersionName(application);
        currentLaunchInfo.osVersion = AppInfo.getOsVersion();

        // On the first ever run, launch 1 becomes the first, last and current record at once.
        // Otherwise, for example, a stored last launchId of 7 gives this launch 8, and only the
        // last record is replaced while the first stays as stored.
        if (firstLaunchInfo == null && lastLaunchInfo == null) {
            currentLaunchInfo.launchId = 1;
            preferences.edit().putString("hs.app.application.last_launch_info", currentLaunchInfo.toString()).apply();
            firstLaunchInfo = currentLaunchInfo;
            preferences.edit().putString("hs.app.application.first_launch_info", firstLaunchInfo.toString()).apply();
            lastLaunchInfo = currentLaunchInfo;
        } else if (firstLaunchInfo != null && lastLaunchInfo != null) {
            currentLaunchInfo.launchId = lastLaunchInfo.launchId + 1;
            preferences.edit().putString("hs.app.application.last_launch_info", currentLaunchInfo.toString()).apply();
        }
    }

    public static class LaunchInfo {
        private static String KEY_LAUNCH_ID = "launchId";
        private static String KEY_APP_VERSION_CODE = "appVersionCode";
        private static String KEY_APP_VERSION = "appVersion";
        private static String KEY_OS_VERSION = "osVersion";

        public int launchId;
        public int appVersionCode;
        public String appVersion;
        public String osVersion;

        /**
         * Returns null for null, empty or malformed JSON, or when launchId, appVersion or
         * osVersion is missing; a missing appVersionCode becomes -1 instead.
         */
        static LaunchInfo fromJson(String json) {
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    LaunchInfo launchInfo = new LaunchInfo();
                    launchInfo.launchId = jsonObject.getInt(KEY_LAUNCH_ID);
                    launchInfo.appVersionCode = jsonObject.optInt(KEY_APP_VERSION_CODE, -1);
                    launchInfo.appVersion = jsonObject.getString(KEY_APP_VERSION);
                    launchInfo.osVersion = jsonObject.getString(KEY_OS_VERSION);
                    return launchInfo;
                } catch (JSONException ignored) {
                }
            }
            return null;
        }

        @Override
        public String toString() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(KEY_LAUNCH_ID, launchId);
                jsonObject.put(KEY_APP_VERSION_CODE, appVersionCode);
                jsonObject.put(KEY_APP_VERSION, appVersion);
                jsonObject.put(KEY_OS_VERSION, osVersion);
                return jsonObject.toString();
            } catch (JSONException ignored) {
            }
            return "";
        }
    }
}
