/*
 * Public entry point for attribution. start launches AppsFlyer tracking only after the user has
 * accepted consent. getAttributionInfo rebuilds the result from what AppsFlyerPublisher stored,
 * and getFlyerUid returns the stored AppsFlyer UID. sendAppsFlyerResultBroadcast is the
 * package-only hook AppsFlyerPublisher calls when a conversion payload arrives. AttributionInfo is
 * the returned value object; its setters are package-private, so only this package fills it.
 */
package net.vallara.common.analytics.attribution;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.ConsentManager;

import net.vallara.common.security.SecurityPermissions;

import org.json.JSONObject;

public class AttributionManager {
    /**
     * Set only when a non-empty UID is read, and never cleared afterwards, so a later change to
     * the stored UID is not seen.
     */
    private static String cachedFlyerUid;

    /**
     * Any consent state other than ACCEPTED returns without starting anything.
     */
    public static void start(Context context) {
        if (ConsentManager.getConsentState() != ConsentManager.ConsentState.ACCEPTED) {
            return;
        }
        AppsFlyerPublisher.startTracking();
    }

    public static AttributionInfo getAttributionInfo(Context context) {
        return AppsFlyerPublisher.getAttributionInfo(context);
    }

    /**
     * Caches only a non-empty value. Until startTracking has stored a UID, every call re-reads
     * preferences and may return "".
     */
    public static String getFlyerUid() {
        if (TextUtils.isEmpty(cachedFlyerUid)) {
            cachedFlyerUid = AppsFlyerPublisher.getStoredFlyerUid();
        }

        return cachedFlyerUid;
    }

    /**
     * The intent is limited to this app's package and to receivers holding the framework
     * permission. Any exception from sending is swallowed, so the caller's callback continues.
     */
    static void sendAppsFlyerResultBroadcast() {
        Intent intent = new Intent("hs.app.appsflyer.result");
        intent.setPackage(AppFramework.getContext().getPackageName());
        try {
            AppFramework.getContext().sendBroadcast(intent, SecurityPermissions.getFrameworkPermission(AppFramework.getContext()));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The field defaults describe an organic, valid result with empty strings and UNKNOWN gender.
     * AppsFlyerPublisher overwrites them when a stored payload exists.
     */
    public static class AttributionInfo {
        private AcquisitionType acquisitionType = AcquisitionType.ORGANIC;
        private String mediaSource = "";
        private String campaignId = "";
        private String campaign = "";
        private boolean search;
        private boolean valid;

        private String adsetAge = "";
        private AttributionInfo.Gender gender = AttributionInfo.Gender.UNKNOWN;

        private String agency = "";

        private String adset = "";
        private String adsetId = "";

        private String adgroup = "";
        private String adgroupId = "";

        private boolean paid = false;
        private boolean facebook = false;

        private String channel = "";

        private String adId = "";

        private JSONObject rawData;

        /**
         * Unlike the other strings, this starts as null. getAttributionInfo sets "0" when no sale
         * point is stored.
         */
        private String salePoint;

        /**
         * New objects start valid; getAttributionInfo calls setValid(false) on one filled from a
         * stored payload.
         */
        public AttributionInfo(){
            setValid(true);
        }
        void setValid(boolean valid) {
            this.valid = valid;
        }

        public boolean isSearch() {
            return search;
        }

        /* package */ void setSearch(boolean search) {
            this.search = search;
        }

        /* package */ void setCampaign(String campaign) {
            this.campaign = campaign;
        }

        /* package */ void setCampaignId(String campaignId) {
            this.campaignId = campaignId;
        }

        /* package */ void setAdset(String adset) {
            this.adset = adset;
        }

        /* package */ void setAdsetId(String adsetId) {
            this.adsetId = adsetId;
        }

        /* package */ void setAdgroup(String adgroup) {
            this.adgroup = adgroup;
        }

        /* package */ void setAdgroupId(String adgroupId) {
            this.adgroupId = adgroupId;
        }

        void setAdId(String adId) {
            this.adId = adId;
        }

        void setSalePoint(String salePoint){
            this.salePoint = salePoint;
        }

        public AcquisitionType getAcquisitionType() {
            return acquisitionType;
        }
        /* package */ void setAcquisitionType(AcquisitionType acquisitionType) {
            this.acquisitionType = acquisitionType;
        }

        public String getMediaSource() {
            return mediaSource;
        }
        /* package */ void setMediaSource(String mediaSource) {
            this.mediaSource = mediaSource;
        }

        void setRawData(JSONObject rawData) {
            this.rawData = rawData;
        }

        public JSONObject getRawData() {
            return rawData;
        }

        void setAgency(String agency) {
            this.agency = agency;
        }

        void setGender(AttributionInfo.Gender gender) {
            this.gender = gender;
        }

        void setAdsetAge(String adsetAge) {
            this.adsetAge = adsetAge;
        }

        void setChannel(String channel) {
            this.channel = channel;
        }

        public String getChannel() {
            return channel;
        }

        void setPaid(boolean paid) {
            this.paid = paid;
        }

        void setFacebook(boolean facebook) {
            this.facebook = facebook;
        }



        public enum AcquisitionType {
            UNKNOWN, ORGANIC, NON_ORGANIC;

            @Override
            public String toString() {
                return super.toString();
            }
        }


        /**
         * toString gives "" for UNKNOWN, so logging or concatenating an unknown gender yields an
         * empty value; MALE and FEMALE print their names.
         */
        public enum Gender {
            UNKNOWN, MALE, FEMALE;

            @Override
            public String toString() {

                if (this == UNKNOWN) {
                    return "";
                }
                return super.toString();
            }
        }
    }
}
