/*
 * Shows a full-screen splash whose progress drawable and percentage text advance through
 * self-reposting handler messages, and on every resume it starts MainActivity and finishes itself.
 * The handler chain starts in onCreate and is cleared in onDestroy.
 */
package com.lantavel.theme;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.commons.config.ConfigManager;
import com.lantavel.theme.darkknight.R;
import com.lantavel.theme.view.LoadingDrawable;

import java.text.MessageFormat;

public class SplashActivity extends BaseActivity {

    /**
     * Read once when the class loads, with 3000 ms as the fallback value for the config path.
     */
    private static final int LAUNCH_DELAY_MS = ConfigManager.getInteger(3000, new String[]{"Application","CurrentTheme", "LaunchDelayTime"});

    /**
     * Integer division spreads the delay over 100 steps, so 3000 gives 30 ms per step; any value
     * below 100 gives 0, and the steps then run back to back.
     */
    int stepDelay =  LAUNCH_DELAY_MS / 100;
    private ImageView progressImage;
    private TextView progressText;
    private int progress;

    /**
     * Each message 1 raises progress by one, sets it as the drawable level and the "N%" text, and
     * posts the next message until the count reaches 100.
     */
    Handler progressHandler =  new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progress++;
                if (progress <= 100) {
                    progressImage.getDrawable().setLevel(progress);
                    progressText.setText(MessageFormat.format("{0}%", progress));
                    if (progress == 100) {
                        removeMessages(msg.what);
                    } else {
                        sendEmptyMessageDelayed(msg.what, stepDelay);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        progressImage = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        LoadingDrawable drawable = new LoadingDrawable();
        progressImage.setImageDrawable(drawable);
        // Starts the chain with the first step; each step schedules the next.
        progressHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so MainActivity starts as soon as the splash is visible, whatever
        // the progress count.
        launchMain();
    }

    private void launchMain() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending steps so the handler stops touching the views of a destroyed activity.
        progressHandler.removeCallbacksAndMessages(null);

    }
}
