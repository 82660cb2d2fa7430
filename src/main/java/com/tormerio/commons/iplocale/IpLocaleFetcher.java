/*
 * Looks up the device's country from a remote IP-locale service and caches it in preferences.
 * fetchIpLocale runs on a fresh thread. It builds a JSON payload describing the app and OS, signs
 * that text with HMAC-SHA256 using a key from remote config, and sends the text and signature as
 * GET parameters. On meta.code 200 it stores data.country_code. In every case one callback is
 * posted, to the given handler or to the main looper. Callers read the result through
 * getCachedIpLocale, which keeps the last stored value even after a failed fetch.
 */
package com.tormerio.commons.iplocale;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.connection.HttpRequest;
import com.tormerio.commons.connection.httplib.HttpMethodType;
import net.vallara.common.utils.Logger;
import com.tormerio.commons.storage.Preferences;
import com.tormerio.commons.storage.RemoteConfigKeys;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class IpLocaleFetcher {

    private final static String TAG = "IpLocaleFetcher";

    /**
     * Holds the last successfully fetched country code, stored exactly as the server returned it,
     * without changing case.
     */
    private final static String PREF_KEY_IPLOCALE = "hs.app.iplocale.PREF_KEY_IPLOCALE";

    public interface IpLocaleCallback {
        void onFetchComplete(boolean success, IpLocaleFetcher ipLocaleFetcher);
    }

    private Context context;

    public IpLocaleFetcher(Context context) {
        this.context = context;
    }

    /**
     * Guarantees a trailing slash; a configured URL ending in "v1" becomes one ending in "v1/".
     */
    private String getApiUrl() {
        String url = RemoteConfigKeys.getIpLocaleServerUrl();

        if (!url.endsWith("/")) {
            url += "/";
        }

        return url;
    }

    private String getSignKey() {
        return RemoteConfigKeys.getIpLocaleKey();
    }

    /**
     * Returns an empty string if no fetch has ever succeeded.
     */
    public String getCachedIpLocale() {
        return Preferences.getInstance().getStringDirect(PREF_KEY_IPLOCALE, "");
    }

    public void fetchIpLocale(final IpLocaleCallback callback, final Handler handler) {
        // Every call starts its own thread and request; overlapping calls are not merged.
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean success = false;

                try {

                    HttpRequest request = new HttpRequest(getApiUrl(), HttpMethodType.HttpMethod.GET);

                    JSONObject payload = new JSONObject();
                    payload.put("app", context.getPackageName());
                    // getPackageInfo can throw, which is caught below and reported to the callback
                    // as failure.
                    payload.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                    payload.put("platform", "android");
                    payload.put("os_version", Build.VERSION.SDK_INT);
                    // The millisecond timestamp is part of the signed text, so successive requests
                    // carry different signatures.
                    payload.put("timestamp", System.currentTimeMillis());

                    HashMap<String, String> signedParams = buildSignedParams(payload);

                    request.setRequestParams(signedParams);
                    // With both timeouts, a stalled request can take about 60 seconds before the
                    // failure callback.
                    request.setConnectTimeout(30000);
                    request.setReadTimeout(30000);
                    request.connect();

                    if (request.isSucceeded()){
                        String body = request.getBodyString();

                        JSONObject jsonObject = new JSONObject(body);
                        // A missing meta, code, data or country_code throws JSONException, which
                        // the catch below turns into a false result.
                        int code = jsonObject.getJSONObject("meta").getInt("code");

                        if (code == 200) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            String ipLocaleCountryCode = jsonData.getString("country_code");
                            // The value is cached before the callback is posted, so the callback
                            // can read it through getCachedIpLocale.
                            Preferences.getInstance().putStringDirect(PREF_KEY_IPLOCALE, ipLocaleCountryCode);
                            success = true;

                        } else {
                            Logger.log(TAG, "failed. " +"code: "+ code);
                        }

                    } else {
                        Logger.log(TAG, request.getError().toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally{
                    // Exactly one callback per fetch; failures report false
                    final boolean result = success;
					// A null handler means delivery on the main looper.
					if (handler == null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								callback.onFetchComplete(result, IpLocaleFetcher.this);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onFetchComplete(result, IpLocaleFetcher.this);
							}
						});
					}
                }

            }
        }).start();

    }

    /**
     * Returns the lowercase hex HMAC-SHA256 of the UTF-8 value under the UTF-8 key: 32 MAC bytes
     * become 64 characters. Returns null if the HmacSHA256 algorithm is unavailable.
     */
    private String hmacSha256(String value, String key) {
        try {

            Mac sha256 = Mac.getInstance("HmacSHA256");

            byte[] bytes = null;
            try {

                sha256.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
                bytes = sha256.doFinal(value.getBytes("UTF-8"));

            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Each byte becomes two lowercase hex digits; byte -1 gives "ff" and byte 10 gives
                // "0a".
                hash.append(String.format("%02x", bytes[i]));
            }

            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    private HashMap<String, String> buildSignedParams(JSONObject jsonObject) {

        HashMap<String, String> params = new HashMap<>();

        String content = jsonObject.toString();
        String signature = hmacSha256(content, getSignKey());

        // The same JSON text that was signed is sent, so the receiver can recompute the MAC over
        // identical bytes.
        params.put("content", content);
        params.put("signature", signature);

        return params;
    }

}
