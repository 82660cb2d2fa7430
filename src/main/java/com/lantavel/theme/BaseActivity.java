/*
 * Base activity that forwards create, start, stop and destroy to SessionTracker, passing on stop a
 * flag that tells whether onBackPressed ran since the last onStart.
 */
package com.lantavel.theme;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.tormerio.app.framework.SessionTracker;

public class BaseActivity extends AppCompatActivity {
    private AlertDialog dialog;
    protected boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionTracker.onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        SessionTracker.onActivityDestroyed(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the flag on each start so that a back press from an earlier visible period is not
        // reported with this period's stop.
        backPressed = false;
        SessionTracker.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionTracker.onActivityStopped(this, backPressed);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed(), which normally finishes a root activity, so the onStop
        // that follows reports true.
        backPressed = true;
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
