/*
 * Lets the user close the screen by dragging from its left edge. A gesture that begins within
 * EDGE_DP of the edge is tracked. Once it turns clearly rightward, the children get a cancel and
 * the decor view's content follows the finger. On release, a fling or a drag past a third of the
 * width slides the content out and finishes. Anything else slides it back. Every other touch
 * passes through unchanged.
 */
package com.swipe.app;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.prinodex.app.frame.BaseActivity;

/**
 * A screen that a swipe from its left edge closes: the content follows the finger, and it leaves
 * (the screen finishes) when dragged past a third of its width or flung to the right; otherwise it
 * slides back.
 */
public abstract class SwipeBackActivity extends BaseActivity {
    private static final int EDGE_DP = 24;
    private static final int FLING_DP_PER_SECOND = 1000;
    private static final int ANIMATION_MILLIS = 200;

    /**
     * Raw screen coordinates stay steady while the content under the finger is being translated.
     */
    private float downX;
    private float downY;
    private boolean fromEdge;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float density = getResources().getDisplayMetrics().density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                swiping = false;
                fromEdge = downX <= EDGE_DP * density;
                // Frees a tracker left over from a gesture that did not end normally.
                recycleTracker();
                if (fromEdge) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Gestures that started away from the edge, or were given up as vertical, go
                // straight to the children.
                if (!fromEdge) {
                    break;
                }
                velocityTracker.addMovement(ev);
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                if (!swiping) {
                    int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                    // The swipe starts only when the rightward drag is past the touch slop and
                    // more than twice the vertical drag. With a slop of 16, dx 40 and dy 15 start
                    // it, since 40 > 16 and 40 > 30.
                    if (dx > slop && dx > Math.abs(dy) * 2) {
                        swiping = true;
                        // The views under the finger lose this gesture.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        // The cancel goes to the normal dispatch, so buttons or lists already
                        // tracking this touch stop. The rest of the gesture is kept from them.
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else if (Math.abs(dy) > slop) {
                        // A mostly vertical move drops edge tracking for the rest of the gesture.
                        fromEdge = false;
                    }
                }
                if (swiping) {
                    // The drag is clamped at 0, so moving left of the starting point never shifts
                    // the content left.
                    getSwipeView().setTranslationX(Math.max(0, dx));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    // The threshold is in pixels per second. At density 2, a release faster than
                    // 2000 counts as a fling.
                    boolean fling = velocityTracker.getXVelocity() > FLING_DP_PER_SECOND * density;
                    swiping = false;
                    fromEdge = false;
                    recycleTracker();
                    View view = getSwipeView();
                    // Only a real lift can close the screen. A cancel always slides the content
                    // back.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (fling || view.getTranslationX() > view.getWidth() / 3f)) {
                        view.animate().translationX(view.getWidth()).setDuration(ANIMATION_MILLIS)
                                .withEndAction(() -> {
                                    finish();
                                    // The content has already slid away, so the window's closing
                                    // animation is turned off.
                                    overridePendingTransition(0, 0);
                                }).start();
                    } else {
                        view.animate().translationX(0).setDuration(ANIMATION_MILLIS).start();
                    }
                    return true;
                }
                recycleTracker();
                break;
            default:
                // Other actions, such as a second finger, are swallowed while a swipe is in
                // progress.
                if (swiping) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private View getSwipeView() {
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // The decor view's first child is what moves. The decor view itself is used when it has no
        // children.
        return decor.getChildCount() > 0 ? decor.getChildAt(0) : decor;
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
