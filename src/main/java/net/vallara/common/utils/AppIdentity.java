/*
 * Supplies two identifiers and caches each in a static field for the life of the process. The
 * advertising ID comes from Google Play services and falls back to an empty string when it can't
 * be had. The unique ID is read from the framework_application preferences. If none is stored, it
 * is seeded from the advertising ID, or from the framework app ID when that is empty, and saved so
 * later runs get the same value. The async variant does the lookup on a new thread and hands the
 * result back through a Handler.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.storage.Preferences;

public class AppIdentity {

    private static String advertisingId;
    private static String uniqueId;

    /**
     * The empty-string fallback is cached too, so a failed lookup is not retried in this process.
     */
    public static String getAdvertisingId(Context context) {
        if (advertisingId != null) {
            return advertisingId;
        }

        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            if (info != null) {
                advertisingId = info.getId();
            }
        } catch (Throwable e) {
            Logger.debug(e.toString());
        }

        if (advertisingId == null) {
            advertisingId = "";
        }

        return advertisingId;
    }

    public static void fetchUniqueIdAsync(final AppFramework.UniqueIdCallback callback) {
        if (!TextUtils.isEmpty(uniqueId)) {
            callback.onUniqueIdFetched(uniqueId);
            return;
        }
        // Created on the calling thread, so the callback is posted to that thread's Looper; the
        // calling thread must have one.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String uniqueId = AppIdentity.getUniqueId();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUniqueIdFetched(uniqueId);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public static String getUniqueId() {
        if (!TextUtils.isEmpty(uniqueId)) {
            return uniqueId;
        }
        // A stored value always wins over a freshly derived one, which keeps the ID stable across
        // launches.
        uniqueId = Preferences.getInstanceNamed(AppFramework.getContext(), "framework_application").getStringDirect("hs.app.application.uniqueId", "");
        if (TextUtils.isEmpty(uniqueId)) {
            String advertisingId = getAdvertisingId(AppFramework.getContext());
            String appId;
            if (!TextUtils.isEmpty(advertisingId)) {
                appId = advertisingId;
            } else {
                appId = AppFramework.getAppId();
            }
            String oldUniqueId = Preferences.getInstanceNamed(AppFramework.getContext(), "framework_application").getStringDirect("hs.app.application.uniqueId", "");
            if (TextUtils.isEmpty(oldUniqueId)) {
                uniqueId = appId;
                Preferences.getInstanceNamed(AppFramework.getContext(), "framework_application").putStringDirect("hs.app.application.uniqueId", uniqueId);
            } else {
                uniqueId = oldUniqueId;
            }
        }
        return uniqueId;
    }
}
