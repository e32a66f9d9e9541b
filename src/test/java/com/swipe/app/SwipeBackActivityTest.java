/*
 * Checks that the swipe-back gesture closes MoreAboutInfonActivity only when it starts at the very
 * left edge and travels far enough. Each swipe is a down, ten evenly spaced moves and an up, then
 * the main looper runs for a second so the slide-back or close animation finishes.
 */
package com.swipe.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.setting.MoreAboutInfonActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A swipe from the left edge closes the screen; a short one or one that starts inside it does not. */
@RunWith(RobolectricTestRunner.class)
public class SwipeBackActivityTest {
    @Test
    public void aSwipeFromTheLeftEdgeClosesTheScreen() {
        AppDriver d = new AppDriver();
        Activity about = d.start(new Intent(d.app(), MoreAboutInfonActivity.class), -1);
        int width = about.getWindow().getDecorView().getWidth();

        // Starting at half the width, the gesture belongs to the page and does not close it.
        swipe(about, width * 0.5f, width * 0.6f);
        assertFalse("a swipe starting inside the screen is the page's", about.isFinishing());
        // An edge swipe that only reaches 20% of the width slides back; one that reaches 60%
        // closes the screen.
        swipe(about, 2, width * 0.2f);
        assertFalse("a short swipe slides back", about.isFinishing());
        swipe(about, 2, width * 0.6f);
        assertTrue(about.isFinishing());
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        // Moves are 100 ms apart. For a width of 1000 and a swipe from 2 to 600, they fall at
        // 61.8, 121.6 and onward up to 600, and the up comes at 1100 ms.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 300, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, toX, 300, 0));
        // Idling one second lets the animation complete before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
