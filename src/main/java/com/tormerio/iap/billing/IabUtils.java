/*
 * Static helpers for the in-app billing service. They pick a handler for callbacks and build the
 * intent that binds to the billing service. They also turn numeric response codes into readable
 * text and read a response code from a Bundle or from Intent extras. The readers treat a missing
 * code as OK and an unexpected value type as a general error.
 */
package com.tormerio.iap.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.vallara.common.utils.Logger;

public class IabUtils {

    /**
     * For a null handler, this uses the caller's looper if the thread has one, otherwise the main
     * looper, so callbacks always have a thread that can run them.
     */
    public static Handler ensureHandler(Handler handler) {
        if (handler == null) {
            if (Looper.myLooper() == null) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                handler = new Handler(Looper.myLooper());
            }
        }
        return handler;
    }

    public static Intent createBindIntent() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits intent resolution to that one app's service.
        serviceIntent.setPackage("com.android.vending");
        return serviceIntent;
    }

    /**
     * Builds both message tables by splitting on "/", so each entry's position must equal its
     * code: 0 to 8 in the first table, and the distance below -1000 in the second.
     */
    public static String getResponseMessage(int response) {
        String[] iabhelper_msgs = ("ResponseCode:0 desc:OK/ResponseCode:1 desc:User Canceled/ResponseCode:2 desc:Unknown/" +
                "ResponseCode:3 desc:Billing Unavailable/ResponseCode:4 desc:Item unavailable/" +
                "ResponseCode:5 desc:Developer Error/ResponseCode:6 desc:Error/" +
                "ResponseCode:7 desc:Item Already Owned/ResponseCode:8 desc:Item not owned").split("/");
        String[] iabhelper_error_msgs = ("ResponseCode:0 desc:OK/ResponseCode:-1001 desc:Remote exception during initialization/" +
                "ResponseCode:-1002 desc:Bad response received/" +
                "ResponseCode:-1003 desc:Purchase signature verification failed/" +
                "ResponseCode:-1004 desc:Send intent failed/" +
                "ResponseCode:-1005 desc:User cancelled/" +
                "ResponseCode:-1006 desc:Unknown purchase response/" +
                "ResponseCode:-1007 desc:Missing token/" +
                "ResponseCode:-1008 desc:Unknown error/" +
                "ResponseCode:-1009 desc:Subscriptions not available/" +
                "ResponseCode:-1010 desc:Invalid consumption attempt").split("/");

        if (response <= -1000) {
            // For example, -1003 gives index 3, "Purchase signature verification failed"; -1011
            // gives index 11, past the 11 entries, so it falls to the generic helper message.
            int index = -1000 - response;
            if (index >= 0 && index < iabhelper_error_msgs.length) {
                return iabhelper_error_msgs[index];
            }
            else {
                return "ResponseCode:" + String.valueOf(response) + " desc:" + "Unknown IAB Helper Error";
            }
        }
        else if (response < 0 || response >= iabhelper_msgs.length) {
            return "ResponseCode:" + String.valueOf(response) + " desc:" + "Unknown";
        }
        else {
            return iabhelper_msgs[response];
        }
    }

    public static int getBundleResponseCode(Bundle bundle) {
        Object responseCode = bundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            // A missing code counts as 0, the OK entry in the message table.
            Logger.log("LibIAP", "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer)responseCode).intValue();
        } else if (responseCode instanceof Long) {
            // A Long code is narrowed to int by a cast, which keeps only its low 32 bits.
            return (int)((Long)responseCode).longValue();
        } else {
            Logger.log("LibIAP", "Unexpected type for bundle response code. " + responseCode.getClass().getName());
            // An unexpected type maps to 6, the "Error" entry in the message table.
            return 6;
        }
    }

    public static int getIntentResponseCode(Intent intent) {
            // Intent with no response code, assume OK (known issue)
        Bundle extras = intent.getExtras();
        // Missing extras are treated the same as a missing response code.
        Object result = extras == null ? null : extras.get("RESPONSE_CODE");
        if (result == null) {
            Logger.log("LibIAP", "Intent with no response code, assuming OK (known issue)");
            return 0;
        }
        else if (result instanceof Integer) {
            return ((Integer) result).intValue();
        }
        else if (result instanceof Long) {
            return (int) ((Long) result).longValue();
        }
        else {
            Logger.log("LibIAP", "Unexpected type for intent response code. " + result.getClass().getName());
            // Same fallback as the bundle reader: code 6, "Error".
            return 6;
        }
    }
}
