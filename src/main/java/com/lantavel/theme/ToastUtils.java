/*
 * Shows short toasts through one shared Toast created lazily from the application context, so
 * repeated calls replace the text of the same toast instead of stacking new ones.
 */
package com.lantavel.theme;

import android.content.Context;
import android.widget.Toast;

import com.tormerio.app.framework.AppFramework;

public class ToastUtils {
    private static Toast toast;
    private static Context appContext = AppFramework.getContext();

    public static void show(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    private static void showToast(String msg, int duration) {
        if (toast == null) {
            toast = Toast.makeText(appContext, msg, duration);
        } else {
            toast.setText(msg);
        }

        toast.show();
    }

}
