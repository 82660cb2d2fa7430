/*
 * Resolves the app's country code from several sources: the code saved in preferences, then the
 * SIM or network country from telephony, then an IP lookup through IpLocaleFetcher, with the
 * default Locale as the last fallback in getCountryCode. The constructor reads the saved code on
 * the caller's thread. A background thread then tries telephony and starts the IP fetch only when
 * telephony gives nothing; that fetch's callback runs on the main looper. A session-start observer
 * retries the IP fetch while no code is known. The volatile countryCode is shared by all of these
 * threads, and detectCountryCode persists any non-empty result it finds.
 */
package com.tormerio.commons.countrycode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.iplocale.IpLocaleFetcher;
import com.tormerio.commons.storage.Preferences;
import com.tormerio.commons.storage.StorageBase;

import java.util.Locale;

public class CountryCodeManager {

    /**
     * Preference key for the persisted code: read once in the constructor, written only through
     * saveCountryCode.
     */
    private final static String PREF_KEY_COUNTRYCODE = "hs.app.countrycode.PREF_KEY_COUNTRYCODE";
    /**
     * Set on the first getInstance call; that method is synchronized, so concurrent first calls
     * build a single manager.
     */
    public static CountryCodeManager instance = null;
    /**
     * Volatile because the detection thread, the main-looper callback and any getCountryCode
     * caller all write or read it. It may hold a lowercase telephony value; getCountryCode
     * upper-cases only what it returns.
     */
    private volatile String countryCode;
    private TelephonyManager telephonyManager;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private IpLocaleFetcher ipLocaleFetcher;
    /**
     * Failed fetches and results equal to the current code are ignored. Otherwise the IP code is
     * upper-cased, but any non-empty telephony result replaces it, and the winner is saved.
     * Example: IP "de" with no SIM or network country gives "DE"; with SIM "fr" it gives "fr".
     */
    private IpLocaleFetcher.IpLocaleCallback ipLocaleCallback = new IpLocaleFetcher.IpLocaleCallback() {
        @Override
        public void onFetchComplete(boolean success, IpLocaleFetcher ipLocaleFetcher) {
            if (!success) {
                return;
            }

            String ipLocale = ipLocaleFetcher.getCachedIpLocale();

            // The comparison happens before upper-casing, so IP "us" against a current "US" is not
            // equal and goes on.
            if (TextUtils.isEmpty(ipLocale) || TextUtils.equals(ipLocale, countryCode)){
                return;
            }

            countryCode = ipLocale.toUpperCase();

            // Telephony is queried again on each accepted callback, here on the main looper.
            String localCountryCode = detectCountryCode();
            if (!TextUtils.isEmpty(localCountryCode)){
                countryCode = localCountryCode;
            }

            saveCountryCode(countryCode);
        }
    };

    /**
     * The first call runs the constructor, which needs AppFramework.getContext() to return a
     * usable Context.
     */
    public static synchronized CountryCodeManager getInstance() {
        if (instance == null) {
            instance = new CountryCodeManager();
        }
        return instance;
    }

    private CountryCodeManager() {
        Context context = AppFramework.getContext();
        // getSystemService can return null; detectCountryCode checks for that before using it.
        this.telephonyManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));

        ipLocaleFetcher = new IpLocaleFetcher(context);

        //so, there might be a gap here.
        countryCode = readSavedCountryCode();
        // The saved value is upper-cased so that it matches the upper-cased form the callback
        // stores.
        if (!TextUtils.isEmpty(countryCode)){
            countryCode = countryCode.toUpperCase();
        }

        // Until this thread finishes, countryCode holds the saved value, or empty if none was
        // saved.
        new Thread() {
            @Override
            public void run() {
                String detected = detectCountryCode();
                if (TextUtils.isEmpty(detected)){
                    // The IP lookup starts only when telephony gives nothing, and the saved code
                    // stays meanwhile; its callback runs on the main looper.
                    ipLocaleFetcher.fetchIpLocale(ipLocaleCallback, mainHandler);
                } else {
                    // The lowercase telephony value replaces the saved one; detectCountryCode has
                    // already persisted it.
                    countryCode = detected;
                }
            }
        }.start();

        // sessionListener is declared below but is already assigned here, because field
        // initializers run before the constructor body.
        EventCenter.addObserver("hs.diverse.session.SESSION_START", sessionListener);
    }

    private EventListener sessionListener = new EventListener() {
        @Override
        public void onEvent(String eventName, StorageBase info) {
            if ("hs.diverse.session.SESSION_START".equals(eventName)) {
                // A session start does nothing once any code is known. A fetch may already be
                // running from the constructor thread, in which case a second request starts.
                if (TextUtils.isEmpty(countryCode)) {
                    ipLocaleFetcher.fetchIpLocale(ipLocaleCallback, mainHandler);
                }
            }
        }
    };


    private String readSavedCountryCode() {
        return Preferences.getInstance().getStringDirect(PREF_KEY_COUNTRYCODE, "");
    }

    private void saveCountryCode(String countryCode) {
        // Empty values never overwrite a stored code.
        if (!TextUtils.isEmpty(countryCode)) {
            Preferences.getInstance().putStringDirect(PREF_KEY_COUNTRYCODE, countryCode);
        }
    }

    /**
     * The SIM country wins over the network country, and each is trimmed. The result is empty if
     * the TelephonyManager is null or both values are empty. Example: SIM "" and network " jp"
     * give "jp". Each call also saves a non-empty result.
     */
    public String detectCountryCode() {
        String currentCountryCode = "";

        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                currentCountryCode = telephonyManager.getSimCountryIso().trim();
            } else if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                currentCountryCode = telephonyManager.getNetworkCountryIso().trim();
            }
        }
        saveCountryCode(currentCountryCode);
        return currentCountryCode;
    }

    public String getCountryCode() {
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = detectCountryCode();
        }
        // The Locale fallback is neither stored nor saved and can itself be empty. The result is
        // always upper-cased, e.g. "fr" becomes "FR".
        return (TextUtils.isEmpty(countryCode) ? Locale.getDefault().getCountry().trim() : countryCode).toUpperCase();
    }
}
