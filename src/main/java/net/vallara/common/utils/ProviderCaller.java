/*
 * Calls a method on a content provider, retrying briefly while the provider returns null.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.tormerio.app.framework.AppFramework;

public class ProviderCaller {
    public static Bundle callProvider(Uri contentUri, String methodName, String params, Bundle paramsBundle) {
        return callProviderWithRetry(AppFramework.getContext(), contentUri, methodName, params, paramsBundle);
    }

    /**
     * Makes up to three calls with a 3 ms pause after each null result, then a fourth call whose
     * result, null or not, is returned. An IllegalArgumentException from any call ends the
     * attempts with null. An interrupted sleep only shortens the pause.
     */
    public static Bundle callProviderWithRetry(Context context, Uri contentUri, String methodName, String params, Bundle paramsBundle) {
        int retryCount = 3;
        try {
            for (int i = 0; i < retryCount; i++) {
                Bundle bundle = context.getApplicationContext().getContentResolver().call(contentUri, methodName, params, paramsBundle);
                if (bundle != null) {
                    return bundle;
                }
                try {
                    Thread.sleep(3);    // Sleep 3 millisecond
                } catch (InterruptedException ignored) {
                    ignored.printStackTrace();
                }
            }
            return context.getApplicationContext().getContentResolver().call(contentUri, methodName, params, paramsBundle);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
