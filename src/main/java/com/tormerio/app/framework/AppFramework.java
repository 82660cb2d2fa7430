/*
 * Application entry point. It first stores the application context for static access, then starts
 * launch bookkeeping, analytics and attribution in that order, and asks for a unique id
 * asynchronously. The fetched id becomes the customer user id and is handed to whichever listener
 * is registered. Setting the id and setting the listener are both synchronized on the class, so a
 * listener receives the id whether it is registered before or after the fetch completes.
 */
package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.tormerio.commons.countrycode.CountryCodeManager;

import net.vallara.common.analytics.attribution.AttributionManager;
import net.vallara.common.analytics.core.AnalyticsBootstrap;
import net.vallara.common.utils.AppIdentity;
import net.vallara.common.utils.LaunchInfoStore;

/**
 * The framework's application: it holds the app context and starts the framework parts.
 */
public class AppFramework extends Application {
    /**
     * Set in onCreate; getContext returns null before that runs.
     */
    private static Context context;
    private static CustomerUserIdListener customerUserIdListener;
    private static String customerUserId;

    public interface CustomerUserIdListener {
        void onCustomerUserIdChanged(String newId);
    }

    public interface UniqueIdCallback {
        void onUniqueIdFetched(String uniqueId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The app id is stored before LaunchInfoStore.init is called, so it is already in place
        // when init runs.
        LaunchInfoStore.setAppId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        LaunchInfoStore.init(this);
        AnalyticsBootstrap.init(this);
        // Attribution starts only behind consent; it waits for the customer user id fetched below.
        AttributionManager.start(this);
        AppIdentity.fetchUniqueIdAsync(new UniqueIdCallback() {
            @Override
            public void onUniqueIdFetched(String uniqueId) {
                setCustomerUserId(uniqueId);
            }
        });
        // Only obtains the instance, so whatever its construction does happens here at startup.
        CountryCodeManager.getInstance();
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return LaunchInfoStore.getAppId();
    }

    /**
     * A listener set after the id is known gets it at once.
     */
    public static synchronized void setCustomerUserIdListener(CustomerUserIdListener listener) {
        customerUserIdListener = listener;
        if (listener != null && customerUserId != null) {
            listener.onCustomerUserIdChanged(customerUserId);
        }
    }

    private static synchronized void setCustomerUserId(String id) {
        customerUserId = id;
        if (customerUserIdListener != null) {
            customerUserIdListener.onCustomerUserIdChanged(id);
        }
    }
}
