/*
 * Checks that the splash screen advances a LoadingDrawable level, shows it as a percentage, and
 * starts MainActivity and finishes only once it is resumed.
 */
package com.lantavel.theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavel.theme.darkknight.R;
import com.lantavel.theme.view.LoadingDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void fillsProgressThenOpensMain() {
        // The activity is left started but not resumed, because no launch is expected before
        // resume.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).create().start();
        SplashActivity a = c.get();
        ImageView bar = a.findViewById(R.id.progress_bar);
        TextView text = a.findViewById(R.id.progress_text);
        assertTrue(bar.getDrawable() instanceof LoadingDrawable);
        shadowOf(Looper.getMainLooper()).idle();
        int first = bar.getDrawable().getLevel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int level = bar.getDrawable().getLevel();
        // After one idle the level is at least 1. After 300 ms more it has grown but stays under
        // 100, and the text shows it with a percent sign, such as 42%.
        assertTrue(first + "<" + level, first >= 1 && level > first && level < 100);
        assertEquals(level + "%", text.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Nothing launches while the activity is only started; the resume step is what leads to
        // the MainActivity start and the finish.
        c.resume();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
