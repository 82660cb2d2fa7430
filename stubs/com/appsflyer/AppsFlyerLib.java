// Stand-in for the AppsFlyer SDK: keeps one UID per install ("<millis>-<random long>") and hands
// install conversion data to the listener given to init() once startTracking() has run. With
// waitForCustomerUserId(true), delivery waits until setCustomerIdAndTrack() gives a non-empty id.
// Conversion data is delivered at most ONCE PER INSTALL (remembered in the SharedPreferences
// file "standin_appsflyer"); later process starts get no conversion callback. Default data is an
// organic install: af_status=Organic and install_time ("yyyy-MM-dd HH:mm:ss", default time zone)
// from the package's firstInstallTime; no click_time. Callbacks run on the main looper.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {

    private static final String PREFS = "standin_appsflyer";
    private static final String KEY_UID = "uid";
    private static final String KEY_DELIVERED = "conversion_delivered";

    private static AppsFlyerLib instance;
    private static Map<String, String> conversionOverride;

    private Context appContext;
    private boolean waitForCustomerUserId;
    private String uninstallSenderId;
    private String devKey;
    private AppsFlyerConversionListener listener;
    private boolean trackingStarted;
    private String customerUserId;
    private String uninstallToken;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public synchronized void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public synchronized void enableUninstallTracking(String senderId) {
        uninstallSenderId = senderId;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        remember(context);
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString(KEY_UID, uid).commit();
        }
        return uid;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener) {
        devKey = key;
        listener = conversionListener;
        deliverIfReady();
        return this;
    }

    /** An empty key reports onInstallConversionFailure to the listener instead of starting. */
    public synchronized void startTracking(Application application, String key) {
        remember(application);
        if (TextUtils.isEmpty(key)) {
            final AppsFlyerConversionListener l = listener;
            if (l != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        l.onInstallConversionFailure("empty dev key");
                    }
                });
            }
            return;
        }
        devKey = key;
        trackingStarted = true;
        deliverIfReady();
    }

    /** An empty id is ignored, so a waiting delivery keeps waiting. */
    public synchronized void setCustomerIdAndTrack(String id, Context context) {
        remember(context);
        if (TextUtils.isEmpty(id)) {
            return;
        }
        customerUserId = id;
        deliverIfReady();
    }

    /**
     * Only keeps the token; nothing is sent, unlike the SDK, which passes it to its servers for
     * uninstall measurement.
     */
    public synchronized void updateServerUninstallToken(Context context, String token) {
        remember(context);
        uninstallToken = token;
    }

    private void deliverIfReady() {
        if (!trackingStarted || listener == null || appContext == null) {
            return;
        }
        if (waitForCustomerUserId && TextUtils.isEmpty(customerUserId)) {
            return;
        }
        SharedPreferences prefs = prefs(appContext);
        if (prefs.getBoolean(KEY_DELIVERED, false)) {
            return;
        }
        prefs.edit().putBoolean(KEY_DELIVERED, true).commit();
        final Map<String, String> data = conversionData();
        final AppsFlyerConversionListener l = listener;
        post(new Runnable() {
            @Override
            public void run() {
                l.onInstallConversionDataLoaded(data);
            }
        });
    }

    private Map<String, String> conversionData() {
        synchronized (AppsFlyerLib.class) {
            if (conversionOverride != null) {
                return new HashMap<String, String>(conversionOverride);
            }
        }
        // Default data holds only af_status and install_time; the SDK's conversion data also
        // carries keys such as is_first_launch.
        Map<String, String> data = new HashMap<String, String>();
        data.put("af_status", "Organic");
        try {
            long first = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
            data.put("install_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(first)));
        } catch (PackageManager.NameNotFoundException e) {
            // no install time known
        }
        return data;
    }

    private void remember(Context context) {
        if (appContext == null && context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- test hooks ----

    /** Replaces the conversion data delivered from now on; null restores the organic default. */
    public static synchronized void setConversionData(Map<String, String> data) {
        conversionOverride = data == null ? null : new HashMap<String, String>(data);
    }

    public synchronized String getCustomerUserId() {
        return customerUserId;
    }

    public synchronized boolean isTrackingStarted() {
        return trackingStarted;
    }
}
