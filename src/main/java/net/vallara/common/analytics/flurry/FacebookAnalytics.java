/*
 * Wraps the Facebook AppEventsLogger so callers can log events, purchases, registrations and spent
 * credits without checking whether the SDK is present. The constructor decides once whether the
 * SDK can be used. initialize creates the logger, and release drops it again. Every logging method
 * returns quietly when the SDK is unavailable or the logger is null, so calls made before
 * initialize or after release are ignored. When Logger reports a debuggable build, most logging
 * methods also echo their arguments through logDebug.
 */
package net.vallara.common.analytics.flurry;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

import net.vallara.common.utils.Logger;

public class FacebookAnalytics {
    private Context context;

    /**
     * The field initializer setting sdkAvailable to false runs before this body, so the value
     * computed here is the one that stands: true only on API level ICE_CREAM_SANDWICH_MR1 or later
     * with the FacebookSdk class loadable.
     */
    public FacebookAnalytics() {
        sdkAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && isSdkAvailable();
    }

    /**
     * Touching FacebookSdk.class makes the runtime resolve the class, which throws
     * NoClassDefFoundError when the library is absent from the runtime classpath.
     */
    private boolean isSdkAvailable() {
        try {
            FacebookSdk.class.getName();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Calling this more than once has no effect, because the initialized flag makes repeat calls
     * return before the SDK is set up a second time.
     */
    public void initialize(Context context) {
        if (sdkAvailable == false) {
            return;
        }
        if (initialized) {
            return;
        }

        this.context = context;
        initialized = true;

        FacebookSdk.sdkInitialize(this.context);
        AppEventsLogger.activateApp(this.context);
        logger = AppEventsLogger.newLogger(this.context);
    }

    /**
     * Nulling the logger is what turns every later logging call into a no-op, and clearing
     * initialized lets a later initialize build a fresh logger.
     */
    public void release() {
        if (sdkAvailable == false) {
            return;
        }
        if (initialized == false) {
            return;
        }
        logger = null;
        initialized = false;
    }

    /**
     * The separator line reaches Logger.debug before the debuggable check, while the joined
     * argument list is only built and logged when debuggable. Every argument, including the last,
     * is followed by ", ".
     */
    private void logDebug(Object... objs) {
        Logger.debug("=======================================");
        if (Logger.isDebuggable() == false) {
            return;
        }
        StringBuffer message = new StringBuffer();
        for (Object obj : objs) {
            // A null argument, such as a null Bundle, is written as "null".
            message.append(obj + ", ");
        }
        Logger.debug("log Facebook Event: [" + message.toString() + "]");
    }

    public void logEvent(String name) {
        if (!sdkAvailable) {
            return;
        }
        if (null == logger) {
            return;
        }
        logger.logEvent(name);
        logDebug(name);
    }

    public void logEventWithValue(String name, double value) {
        if (!sdkAvailable) {
            return;
        }
        if (null == logger) {
            return;
        }
        logger.logEvent(name, value);
        logDebug(name, value);

    }

    public void logEventWithBundle(String name, Bundle params) {
        if (!sdkAvailable) {
            return;
        }
        if (null == logger) {
            return;
        }
        logger.logEvent(name, params);
    }

    public void logEventWithValueAndBundle(String name, double value, Bundle params) {
        if (!sdkAvailable) {
            return;
        }
        if (null == logger) {
            return;
        }
        logger.logEvent(name, value, params);
        logDebug(name, value, params);
    }

    /**
     * The transaction id travels in the parameters Bundle under "fb_content_id", and the currency
     * is always USD.
     */
    public void logPurchase(String transactionId, BigDecimal value) {
        if (!sdkAvailable || null == logger) {
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", transactionId);

        logger.logPurchase(value, Currency.getInstance("USD"), parameters);
        logDebug(value, Currency.getInstance("USD"), parameters);
    }

    public void logRegistration(Bundle bundle) {
        if (!sdkAvailable) {
            return;
        }
        if (null == logger) {
            return;
        }
        // "fb_mobile_complete_registration" is the name under which the registration event is
        // logged, with the caller's Bundle as its parameters.
        logger.logEvent("fb_mobile_complete_registration", bundle);
        logDebug("fb_mobile_complete_registration", bundle);
    }

    public void logSpentCredits(Bundle bundle, double value) {
        if (!sdkAvailable) {
            return;
        }
        if (null == logger) {
            return;
        }

        // The amount goes in the value slot of logEvent, alongside the caller's Bundle.
        logger.logEvent("fb_mobile_spent_credits", value, bundle);
        logDebug("fb_mobile_spent_credits", value, bundle);

    }

    private AppEventsLogger logger;

    private boolean initialized = false;
    private boolean sdkAvailable = false;
}
