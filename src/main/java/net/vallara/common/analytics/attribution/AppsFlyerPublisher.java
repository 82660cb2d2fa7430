/*
 * Turns AppsFlyer install attribution into stored preferences and analytics events. startTracking
 * reads keys from ConfigManager and initialises the SDK with a conversion listener. It starts
 * tracking only when tracking is not disabled. The first conversion payload goes through
 * recordInstallConversion, which saves the raw payload as JSON, logs deep-link fields, buckets
 * click-to-install and click-to-download times, and derives a sale point from the adset name.
 * getAttributionInfo later rebuilds an AttributionInfo from that saved JSON and the stored sale
 * point, using the same adset parsers for age and gender. State is shared only through the
 * "Appsflyer_SharedPreference" named store and the default store, so getAttributionInfo has data
 * only after a payload has been recorded.
 */
package net.vallara.common.analytics.attribution;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.tracking.TrackingPolicy;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.storage.Preferences;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.common.analytics.AnalyticsLogger;
import net.vallara.common.config.ConfigRefresher;
import net.vallara.common.preference.PreferenceStore;
import net.vallara.common.utils.LaunchInfoStore;
import net.vallara.common.utils.Logger;
import net.vallara.common.utils.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. Only recordInstallConversion and its helpers use the instance's
 * context; the static methods read the AppFramework context instead.
 */
class AppsFlyerPublisher {

    private static AppsFlyerPublisher instance;

    private Context context;

    private boolean started = false;
    
    public static synchronized AppsFlyerPublisher getInstance(Context context){
        if (instance == null){
            instance = new AppsFlyerPublisher();
            // Keeps the application context rather than the caller's, so an Activity passed in is
            // not held by the singleton. Later calls with other contexts do not change it.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }


    /**
     * Probes for the SDK by touching its class. If the AppsFlyer library is absent at runtime, the
     * class literal throws NoClassDefFoundError, which is swallowed and yields false.
     */
    private static boolean isSdkAvailable(){
        boolean hasSdk = false;
        try{
            AppsFlyerLib.class.getName();
            hasSdk = true;
        }catch(NoClassDefFoundError error){
            // ignore
        }
        return hasSdk;
    }

    /**
     * Does nothing without the SDK, and only logs a warning when the FlyerKey config value is
     * empty. waitForCustomerUserId is set before init and startTracking, and the listener
     * registered below later passes each customer id through setCustomerIdAndTrack.
     */
    public static void startTracking(){

        if (!isSdkAvailable()) {
            return;
        }

        String key = ConfigManager.getString("libCommons", "Analytics", "FlyerKey");
        if (!TextUtils.isEmpty(key)) {
            final AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
            appsFlyer.waitForCustomerUserId(true);

            // Uninstall tracking is enabled only when a sender ID is configured. The same ID is
            // used again by the background token lookup below.
            final String senderId = ConfigManager.getString("libFramework", "Push", "SenderID");
            if (!TextUtils.isEmpty(senderId)) {
                appsFlyer.enableUninstallTracking(senderId);
            }

            Preferences hsSp = Preferences.getInstanceNamed(AppFramework.getContext(), "Appsflyer_SharedPreference");

            // Mirrors the SDK's UID into the named store whenever it differs, so getStoredFlyerUid
            // can return it without touching the SDK.
            String storeduid = hsSp.getStringDirect("LIBAPPFRAMEWORKAPPFLYERID", "");
            String currentuid = appsFlyer.getAppsFlyerUID(AppFramework.getContext());
            if(!TextUtils.equals(storeduid, currentuid)){
                hsSp.putStringDirect("LIBAPPFRAMEWORKAPPFLYERID", AppsFlyerLib.getInstance().getAppsFlyerUID(AppFramework.getContext()));
            }
            appsFlyer.init(key, new AppsFlyerConversionListener() {
                // Hands the payload to the singleton, where the recording is guarded to run once.
                // Then it refreshes config and broadcasts the result. The refresh and broadcast
                // run on every callback, even when recording was skipped, and a failure in either
                // is logged, not rethrown.
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> map) {
                    Logger.debug("AppsFlyerPublisher", "onInstallConversionDataLoaded" + map.toString());
                    AppsFlyerPublisher.getInstance(AppFramework.getContext()).recordInstallConversion(map);
                    try {
                        ConfigRefresher.refresh();
                        AttributionManager.sendAppsFlyerResultBroadcast();
                    } catch (Exception ex) {
                        AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "refreshconfig", Log.getStackTraceString(ex));
                    }
                }

                // Logs a placeholder reason when the SDK gives an empty message, so the event
                // always carries a value.
                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    Logger.debug("onInstallConversionFailure", errorMessage);
                    AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "fail_Reason", TextUtils.isEmpty(errorMessage) ? "empty_failreason" :  errorMessage);
                }

                // App-open attribution and its failure are only logged; nothing is stored from
                // them.
                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    Logger.debug("onAppOpenAttribution", map.toString());
                }

                @Override
                public void onAttributionFailure(String s) {
                    Logger.debug("onAttributionFailure", s);
                }
            });
            
            // init always runs, but the SDK's tracking starts only when TrackingPolicy allows it.
            // The cast requires AppFramework's context to be the Application.
            if (!TrackingPolicy.isTrackingDisabled()) {
                Logger.debug("AppsFlyerPublisher", "real startTracking");
                appsFlyer.startTracking((Application) AppFramework.getContext(), key);
            }

            // Registers a listener on AppFramework so each later customer user id change is
            // forwarded to the SDK.
            AppFramework.setCustomerUserIdListener(new AppFramework.CustomerUserIdListener() {
                @Override
                public void onCustomerUserIdChanged(String newId) {
                    appsFlyer.setCustomerIdAndTrack(newId, AppFramework.getContext());
                }
            });

            Logger.debug("AppsFlyerPublisher", "Start Tracking");

            // InstanceID.getToken blocks on network I/O, so the lookup runs on its own thread. Any
            // failure is logged, and the uninstall token is then not sent.
            new Thread() {
                @Override
                public void run() {
                    try {
                        String token = InstanceID.getInstance(LaunchInfoStore.getApplication()).getToken(senderId,
                                "GCM", null);
                        Logger.info("AppsFlyerPublisher", "GCM Token obtained");

                        appsFlyer.updateServerUninstallToken(LaunchInfoStore.getApplication(), token);
                    } catch (Exception e) {
                        Logger.info("AppsFlyerPublisher", "Failed to complete token refresh" + e);
                    }
                }
            }.start();
        } else {
            Logger.warning("AppsFlyerPublisher", "Can not start Tracking: Flyer key Empty.");
        }
    }

    /**
     * Recording happens once, guarded by a flag in the named store. Each step is wrapped
     * separately, so one failure does not skip the others. The flag is set even if every step
     * threw.
     */
    private  void recordInstallConversion(Map<String, String> conversionData) {
        PreferenceStore sp = PreferenceStore.getNamed(context,
                "Appsflyer_SharedPreference");

        if(sp.get(PREF_KEY_HAS_RECORDED, false)){
            return;
        }

        try {
            recordDeepLink(conversionData);
        } catch (Exception ex) {
            AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "recordFlyerMessage", Log.getStackTraceString(ex));

        }

        // The two calls share one try, so an exception in reportClickTiming skips
        // resolveSalePoint. resolveSalePoint must run before the sale-point check further down,
        // which reads what it stored.
        try {
            reportClickTiming(conversionData);
            resolveSalePoint(conversionData);
        } catch (Exception ex) {
            AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "logAppsFlyerEvent", Log.getStackTraceString(ex));

        }

        try {
            Map<String, String> events = new HashMap<>();
            // Prefers the af_-prefixed key and falls back to the plain one; empty values are left
            // out of the event. A null map throws at this lookup, and the outer catch logs it.
            String adset = conversionData.get("af_adset_id");
            if (TextUtils.isEmpty(adset)) {
                adset = conversionData.get("adset_id");
            }
            if (!TextUtils.isEmpty(adset)) {
                events.put("adset_id", adset);
            }
            String adsetString = conversionData.get("af_adset");
            if (TextUtils.isEmpty(adsetString)) {
                adsetString = conversionData.get("adset");
            }
            if (!TextUtils.isEmpty(adsetString)) {
                events.put("adset", adsetString);
            }
            if (conversionData != null) {
                try {
                    // Flattens the whole payload in map iteration order. For example, entries a=1
                    // and b=2 give "{a:1,b:2}" once the trailing comma is removed, and an empty
                    // map gives "no value".
                    StringBuilder builder = new StringBuilder();
                    Iterator<Map.Entry<String, String>> iterator = conversionData.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        builder.append(entry.getKey() + ":" + entry.getValue() + ",");
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                        events.put("result", "{" + builder + "}");
                    } else {
                        events.put("result", "no value");
                    }
                } catch (Exception e) {
                }
            }
            // Each of the next three checks adds a diagnostic entry when an attribute could not be
            // derived: unknown age, unknown gender, or a sale point that is missing or "0". The
            // entry holds the raw adset name, or "adset_null" when the name is empty.
            if ("unknown".equals(parseAdsetAge(adsetString))) {
                Logger.debug("AppsFlyerPublisher", "AdSet_Age_Unknown");
                String adsetValue = TextUtils.isEmpty(adsetString) ? "adset_null" : adsetString;
                events.put("adset_age", adsetValue);
            }
            if (AttributionManager.AttributionInfo.Gender.UNKNOWN == parseGender(adsetString)) {
                Logger.debug("AppsFlyerPublisher", "AdSet_Gender_Unknown");
                String adsetValue = TextUtils.isEmpty(adsetString) ? "adset_null" : adsetString;
                events.put("adset_gendor", adsetValue);
            }
            if ("0".equals(getStoredSalePoint()) || TextUtils.isEmpty(getStoredSalePoint())) {
                Logger.debug("AppsFlyerPublisher", "AdSet_SalePoint_Unknown");
                String adsetValue = TextUtils.isEmpty(adsetString) ? "adset_null" : adsetString;
                events.put("adset_sale_point", adsetValue);
            }
            AnalyticsLogger.logEvent("APPSFLYER_CALLBACK_RESULT", events);


        } catch (Exception e) {
            AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "logflurry", Log.getStackTraceString(e));
        }

        sp.put(PREF_KEY_HAS_RECORDED, true);
    }

    /**
     * Flag in the named store that makes recordInstallConversion run only once while the store
     * keeps it.
     */
    private static final String PREF_KEY_HAS_RECORDED = "libappframework_key_appsflyer_recorded";
    /**
     * Sale point key in the default store, unlike the flags and payload here, which live in the
     * named store.
     */
    private static final String PREF_KEY_SALEPOINT= "libappframework_key_adset_salepoint";


    /**
     * Resolves the sale point only when none is stored yet, so the first resolved value sticks,
     * including "0". af_adset wins unless it is empty or the literal "null"; otherwise adset is
     * used. When both are empty nothing is stored.
     */
    private void resolveSalePoint(Map<String, String> conversionData) {
        if (conversionData == null || conversionData.size() == 0){
            return;
        }
        String storedSalePoint = getStoredSalePoint();
        if (TextUtils.isEmpty(storedSalePoint)){
            String adsetName = conversionData.get("af_adset");
            if (TextUtils.isEmpty(adsetName) || "null".equalsIgnoreCase(adsetName)) {
                adsetName = conversionData.get("adset");
            }
            if (!TextUtils.isEmpty(adsetName)) {
                String salePoint = extractSalePoint(adsetName);
                Map<String, String> events = new HashMap<String, String>();
                events.put("AdSet", adsetName);
                events.put("SalePoint", salePoint);

                AnalyticsLogger.logEvent("ResolvedSalePoint", events);
                PreferenceStore.getDefault(context).put(PREF_KEY_SALEPOINT, salePoint);
            }

        }

    }

    // Takes the dotted number that directly follows "prd" in the adset name, or "0".
    private String extractSalePoint(String adsetName) {
        String pattern = "prd";
        // Only the first occurrence of "prd" is used; "ab_prd7_prd9" gives "7".
        int start = adsetName.indexOf(pattern);
        if (start != -1){
            String substring = adsetName.substring(start + 3);
            if (!TextUtils.isEmpty(substring)){
                StringBuilder builder = new StringBuilder();
                char[] chars = substring.toCharArray();
                for (char c : chars) {
                    if ((c >= '0' && c <= '9') || c == '.'){
                        builder.append(c);
                    } else {
                        break;
                    }
                }
                String validString = builder.toString();
                // Accepts only digit runs joined by single dots, and the full-match check rejects
                // leftovers. "prd12.5x" gives "12.5"; "prd1." and "prd1..2" only match "1", so
                // they fall through to "0", as does "prd" with no digits.
                Pattern localPattern = Pattern.compile("((\\d+\\.)+\\d+)|\\d+");

                Matcher matcher = localPattern.matcher(validString);
                if (matcher.find()) {
                    String group = matcher.group(0);
                    if (validString.equals(group)){
                        return validString;
                    }
                }
            }
        }
        return "0";
    }

    // Bucket format: unit_start-end, where unit is s, m or d; an "uplimit" bucket takes its end from the last part,
    // a "downlimit" bucket matches negative values.
    private static final String[] clickToInstallBuckets = {
        "s_0-10",
        "s_10-20",
        "s_20-30",
        "s_30-uplimit-60",
        "m_1-5",
        "m_5-10",
        "m_10-60",
        "m_60-uplimit-1440",
        "d_1-2",
        "d_2-uplimit-1000",
    };


    /**
     * Seconds only. The downlimit bucket catches a device install time earlier than the click, and
     * the last bucket ends at Integer.MAX_VALUE.
     */
    private static final String[] clickToDownloadBuckets = {
        "s_downlimit-0",
        "s_0-5",
        "s_5-10",
        "s_10-15",
        "s_15-30",
        "s_30-60",
        "s_60-uplimit-2147483647",
    };


    /**
     * Runs once, guarded by its own flag in the named store, which is set only after both events
     * are logged. Every early return leaves the flag unset: empty times, missing package info or
     * unparseable dates. Both times are parsed as "yyyy-MM-dd HH:mm:ss" in the device's default
     * time zone.
     */
    private void reportClickTiming(Map<String, String> conversionData) {
        if (conversionData == null || conversionData.size() == 0){
            return;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        PreferenceStore sp = PreferenceStore.getNamed(context,
                "Appsflyer_SharedPreference");

        if (sp.get(PREF_KEY_REPORT_CLICK_EVENT, false)) {
            return;
        }

        String clickTimeString = conversionData.get("click_time");
        String installTimeString = conversionData.get("install_time");
        Logger.debug("AppsFlyerPublisher", "ClickTime: " + clickTimeString);
        Logger.debug("AppsFlyerPublisher", "InstallTime: " + installTimeString);


        if (TextUtils.isEmpty(clickTimeString) || TextUtils.isEmpty(installTimeString)) {
            return;
        }

        long firstInstallTime = 0;
        try {
            PackageInfo packageInfo = AppFramework.getContext().getPackageManager()
                    .getPackageInfo(AppFramework.getContext().getPackageName(), 0);
            firstInstallTime = TimeUtils.adjustTimestamp(packageInfo.firstInstallTime);
            Logger.debug("AppsFlyerPublisher",
                    "FirstInstallTime: " + simpleDateFormat.format(firstInstallTime));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("AppsFlyerPublisher", "FirstInstallTime: " + "No Value");
            e.printStackTrace();
            return;
        }


        // The ParsePosition overload returns null instead of throwing on a bad string. Both
        // results are logged before the shared null check, so each failure shows separately.
        Date clickTime = simpleDateFormat.parse(clickTimeString, new ParsePosition(0));
        if (clickTime == null) {
            Logger.debug("AppsFlyerPublisher", "ClickTimeNoResolved: " + clickTimeString);
        }

        Date installTime = simpleDateFormat.parse(installTimeString, new ParsePosition(0));

        if (installTime == null) {
            Logger.debug("AppsFlyerPublisher", "InstallTimeNoResolved: " + installTimeString);
        }

        if (clickTime == null || installTime == null) {
            return;
        }

        // Click-to-install uses the two SDK-reported times. Click-to-download uses the device's
        // first-install time from PackageManager after TimeUtils adjustment. Integer division
        // truncates, so a 59,999 ms gap counts as 59 s.
        long clickToInstallSeconds = (installTime.getTime() - clickTime.getTime()) / 1000;
        long clickToDownloadSeconds = (firstInstallTime - clickTime.getTime()) / 1000;
        String clickToInstallTimeBucket = bucketOf(clickToInstallSeconds, clickToInstallBuckets);
        if (TextUtils.isEmpty(clickToInstallTimeBucket)) {
            Logger.debug("AppsFlyerPublisher", "ClickToInstallTime - empty: " + clickToInstallSeconds);
        } else {
            Logger.debug("AppsFlyerPublisher", "ClickToInstallTime: " + clickToInstallTimeBucket);
        }
        // Each duration goes out as a separate event under the same id. A duration that matches no
        // bucket is sent with an empty string.
        Map<String, Object> clickToInstallParams = new HashMap<>();
        clickToInstallParams.put("clicktoinstall",clickToInstallTimeBucket);
        AnalyticsLogger.logInternalEvent(EVENT_ID_CLICK_TIMING,clickToInstallParams);
        String clickToDownloadBucket = bucketOf(clickToDownloadSeconds, clickToDownloadBuckets);
        if (TextUtils.isEmpty(clickToDownloadBucket)) {
            Logger.debug("AppsFlyerPublisher", "ClickToDownloadTime - empty: " + clickToDownloadSeconds);
        } else {
            Logger.debug("AppsFlyerPublisher", "ClickToDownloadTime: " + clickToDownloadBucket);
        }
        Map<String, Object> clickToDownloadParams = new HashMap<>();
        clickToDownloadParams.put("clicktodownloadtime",clickToDownloadBucket);
        AnalyticsLogger.logInternalEvent(EVENT_ID_CLICK_TIMING,clickToDownloadParams);
        sp.put(PREF_KEY_REPORT_CLICK_EVENT, true);
    }

    /**
     * Returns the first bucket whose range holds the value in seconds, with m and d bounds scaled
     * by 60 and 86,400, and "" when none matches. The label keeps the unit, the start and the
     * second dash part. So 45 s matches "s_30-uplimit-60" (30 ≤ 45 < 60) and returns
     * "s_30-uplimit", while 90 s returns "m_1-5" (60 ≤ 90 < 300). A negative value matches only a
     * downlimit bucket.
     */
    private String bucketOf(long value, String[] buckets) {
        for (String bucket : buckets) {
            String[] detail = bucket.split("_");
            String[] timing = detail[1].split("-");
            if (timing[0].equals("downlimit")) {
                if (value < 0) {
                    return bucket;
                }
                continue;
            }
            // Long.valueOf throws NumberFormatException on a non-numeric start or end, so every
            // bucket string must follow the documented format.
            long startValue = Long.valueOf(timing[0]);
            String endString = timing.length == 2 ? timing[1] : timing[2];
            long endValue = Long.valueOf(endString);
            if ("s".equals(detail[0])) {
                if (value >= startValue && value < endValue) {
                    return detail[0] + "_" + timing[0] + "-" + timing[1];
                }
            } else if ("m".equals(detail[0])) {
                if (value >= startValue * 60 && value < endValue * 60) {
                    return detail[0] + "_" + timing[0] + "-" + timing[1];
                }
            } else if ("d".equals(detail[0])) {
                if (value >= startValue * 60 * 60 * 24 && value < endValue * 60 * 60 * 24) {
                    return detail[0] + "_" + timing[0] + "-" + timing[1];
                }
            }
        }
        return "";
    }

   

    /**
     * Both click-timing events share this internal event id and differ only by parameter name.
     */
    private static final String EVENT_ID_CLICK_TIMING = "lib_1";
    /**
     * Flag in the named store marking that click timing was reported.
     */
    private static final String PREF_KEY_REPORT_CLICK_EVENT = "HasReportAppsflyerClickEvent";

    /**
     * Key under which recordDeepLink saves the raw conversion payload as JSON and
     * getAttributionInfo reads it back.
     */
    private static final String LIB_APPFRAMEWORK_APPSFLYER_PUBLISHER = "libAppFramework_AppsFlyerPublisher";

    /**
     * Saves the whole payload before logging, so getAttributionInfo sees it even when every logged
     * field is empty. The event is sent only if at least one selected field is non-empty. Campaign
     * id prefers af_c_id over campaign_id, the same precedence getAttributionInfo uses.
     */
    private void recordDeepLink(Map<String, String> data) {
        if (data == null || data.size() == 0){
            return;
        }

        final PreferenceStore sp = PreferenceStore.getNamed(context, "Appsflyer_SharedPreference");
        final JSONObject json = new JSONObject(data);
        sp.putString(LIB_APPFRAMEWORK_APPSFLYER_PUBLISHER, json.toString());
        Logger.debug("AppsFlyerPublisher", "Record message: " + json.toString());
        Map<String, String> events = new HashMap<>();

        String afStatus = data.get("af_status");
        if (!TextUtils.isEmpty(afStatus)) {
            events.put("af_status", afStatus);
        }

        String mediaSource = data.get("media_source");
        if (!TextUtils.isEmpty(mediaSource)) {
            events.put("media_source", mediaSource);
        }

        String campaignId = data.get("af_c_id");
        if (TextUtils.isEmpty(campaignId)) {
            campaignId = data.get("campaign_id");
        }
        if (!TextUtils.isEmpty(campaignId)) {
            events.put("campaign_id", campaignId);
        }

        String campaign = data.get("campaign");
        if (!TextUtils.isEmpty(campaign)) {
            events.put("campaign", campaign);
        }

        String agency = data.get("agency");
        if (!TextUtils.isEmpty(agency)) {
            events.put("agency", agency);
        }

        String afSiteId = data.get("af_siteid");
        if (!TextUtils.isEmpty(afSiteId)) {
            events.put("af_siteid", afSiteId);
        }

        String afChannel = data.get("af_channel");
        if (!TextUtils.isEmpty(afChannel)) {
            events.put("af_channel", afChannel);
        }

        if (events.size() > 0){
            AnalyticsLogger.logEvent("AppsFlyerDeepLinkEvent", events);
        }
    }

    /**
     * Rebuilds attribution from the saved payload on every call. With no saved or parseable data
     * it returns the default object, organic and valid from its constructor; a parsed payload
     * yields a filled object marked not valid. Non-empty af_ keys win over their plain fallbacks,
     * and the sale point falls back to "0".
     */
    protected static AttributionManager.AttributionInfo getAttributionInfo(Context context) {

        PreferenceStore sp = PreferenceStore.getNamed(context, "Appsflyer_SharedPreference");

        JSONObject flyerMessage = null;

        String data = sp.get(LIB_APPFRAMEWORK_APPSFLYER_PUBLISHER, null);
        if (data != null) {
            try {
                flyerMessage = new JSONObject(data);
            } catch (JSONException e) {
                // ignore
            }
        }

        AttributionManager.AttributionInfo attr = new AttributionManager.AttributionInfo();
        if (flyerMessage != null){
            attr.setAcquisitionType(parseAcquisitionType(flyerMessage.optString("af_status", "")));

            attr.setMediaSource(flyerMessage.optString("media_source", ""));

            String campaignId = flyerMessage.optString("af_c_id", "");
            attr.setCampaignId(TextUtils.isEmpty(campaignId) ? flyerMessage.optString("campaign_id", ""): campaignId);

            attr.setCampaign(flyerMessage.optString("campaign", ""));

            attr.setAgency(flyerMessage.optString("agency", ""));

            String adset = flyerMessage.optString("af_adset", "");
            if (TextUtils.isEmpty(adset)){
                adset = flyerMessage.optString("adset", "");
            }
            attr.setAdgroup(flyerMessage.optString("adgroup", ""));
            attr.setAdgroupId(flyerMessage.optString("adgroup_id", ""));

            attr.setChannel(flyerMessage.optString("af_channel", ""));

            attr.setPaid(flyerMessage.optBoolean("is_paid", false));
            attr.setFacebook(flyerMessage.optBoolean("is_fb", false));

            attr.setAdsetAge(parseAdsetAge(adset));

            attr.setGender(parseGender(adset));

            String salePoint = getStoredSalePoint();
            attr.setSalePoint(TextUtils.isEmpty(salePoint) ? "0" : salePoint);

            String adId = flyerMessage.optString("af_ad_id", "");
            attr.setAdId(TextUtils.isEmpty(adId) ? flyerMessage.optString("ad_id", "") : adId);

            attr.setAdset(adset);
            String adsetId = flyerMessage.optString("af_adset_id", "");
            attr.setAdsetId(TextUtils.isEmpty(adsetId) ? flyerMessage.optString("adset_id","") : adsetId);


            attr.setRawData(flyerMessage);

            // True for af_channel "search" or "uac_search" in any case. optString without a
            // default gives "" for a missing key.
            attr.setSearch("search".equalsIgnoreCase(flyerMessage.optString("af_channel"))
                    || "uac_search".equalsIgnoreCase(flyerMessage.optString("af_channel")));
            attr.setValid(false);
        }
        return attr;
    }

    /**
     * Reads the UID that startTracking mirrors into the named store; returns "" until one has been
     * stored.
     */
    static String getStoredFlyerUid() {
        Preferences sp = Preferences.getInstanceNamed(AppFramework.getContext(), "Appsflyer_SharedPreference");
        return sp.getStringDirect("LIBAPPFRAMEWORKAPPFLYERID", "");
    }


    /**
     * Spaces are removed and the name is wrapped in dashes, so a token at either end is still
     * delimited. A bracketed three-part block wins: "US [18-24-F]" gives "18-24". Otherwise the
     * first one- or two-digit number between - or + is returned with its leading delimiter dropped
     * but its trailing one kept. So "ios-25+-m" gives "25+", and "ios-25-m" gives "25-".
     */
    private static String parseAdsetAge(String adsetString) {
        if (TextUtils.isEmpty(adsetString)) {
            return "unknown";
        }
        String delimitedAdset = "-" + adsetString.replaceAll(" ", "") + "-";

        if (delimitedAdset.contains("[") && delimitedAdset.contains("]")) {
            String inner = delimitedAdset.substring(delimitedAdset.indexOf("[") + 1, delimitedAdset.indexOf("]"));
            String[] split = inner.split("-");
            if (split.length == 3) {
                return split[0] + "-" + split[1];
            }
        }
        Pattern pattern = Pattern.compile("(-|\\+)[0-9]{1,2}(-|\\+)");

        Matcher matcher = pattern.matcher(delimitedAdset);

        if (matcher.find()) {
            String group = matcher.group(0);
            if (group.startsWith("-") || group.startsWith("+")) {
                return group.substring(1);
            } else {
                return group;
            }
        }
        return "unknown";
    }

    /**
     * Reads the default store, where resolveSalePoint writes; gives "" when nothing has been
     * resolved.
     */
    private static String getStoredSalePoint() {
        return PreferenceStore.getDefault(AppFramework.getContext()).getString(PREF_KEY_SALEPOINT, "");
    }

    /**
     * Checks in this order and returns the first hit. First, the third part of a three-part
     * bracket block, F or M in any case; any other letter falls through. Next, the Chinese
     * characters for male and female, after stripping all but letters, digits, parentheses and CJK
     * ideographs. Last, male and then female tokens between - or + delimiters. So "ios-m-25-f"
     * gives MALE, and "w" also counts as female.
     */
    private static AttributionManager.AttributionInfo.Gender parseGender(String adsetString) {
        if (TextUtils.isEmpty(adsetString)) {
            return AttributionManager.AttributionInfo.Gender.UNKNOWN;
        }
        String delimitedAdset = "-" + adsetString.replaceAll(" ", "") + "-";

        if (delimitedAdset.contains("[") && delimitedAdset.contains("]")) {
            String inner = delimitedAdset.substring(delimitedAdset.indexOf("[") + 1, delimitedAdset.indexOf("]"));
            String[] split = inner.split("-");
            if (split.length == 3) {
                String gender = split[2];
                if ("F".equals(gender.toUpperCase())) {
                    return AttributionManager.AttributionInfo.Gender.FEMALE;
                } else if ("M".equals(gender.toUpperCase())) {
                    return AttributionManager.AttributionInfo.Gender.MALE;
                }
            }
        }

        String replaced = delimitedAdset.replaceAll("[^(a-zA-Z0-9\\u4e00-\\u9fa5)]", "");
        if (replaced != null) {
            if (replaced.contains("男")) {
                return AttributionManager.AttributionInfo.Gender.MALE;
            } else if (replaced.contains("女")){
                return AttributionManager.AttributionInfo.Gender.FEMALE;
            }
        }

        Pattern malePattern = Pattern.compile("(-|\\+)(M|m|male|Male|MALE)(-|\\+)");

        Matcher maleMatcher = malePattern.matcher(delimitedAdset);

        if (maleMatcher.find()) {
            return AttributionManager.AttributionInfo.Gender.MALE;
        }


        Pattern femalePattern = Pattern.compile("(-|\\+)(W|w|F|f|Female|female|FEMALE)(-|\\+)");

        Matcher femaleMatcher = femalePattern.matcher(delimitedAdset);

        if (femaleMatcher.find()) {
            return AttributionManager.AttributionInfo.Gender.FEMALE;
        }

        return AttributionManager.AttributionInfo.Gender.UNKNOWN;
    }

    /**
     * Case-insensitive match on af_status; any other value, including "", gives UNKNOWN.
     */
    private static AttributionManager.AttributionInfo.AcquisitionType parseAcquisitionType(String status) {
        if ("non-organic".equalsIgnoreCase(status)) {
            return AttributionManager.AttributionInfo.AcquisitionType.NON_ORGANIC;
        } else if ("organic".equalsIgnoreCase(status)) {
            return AttributionManager.AttributionInfo.AcquisitionType.ORGANIC;
        } else {
            return AttributionManager.AttributionInfo.AcquisitionType.UNKNOWN;
        }

    }
}
