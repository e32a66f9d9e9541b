/*
 * Shrinks an activity's root content view to the visible window height while the soft keyboard is
 * up. The constructor attaches a global-layout listener to the first child of the
 * android.R.id.content FrameLayout. That listener keeps the instance alive. On each layout pass
 * the listener measures the visible frame. When it changed, the child's height becomes either that
 * visible height or the full root height.
 */
package com.prinodex.app.frame.web.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * AndroidBug5497Workaround
 * 解决页面软键盘弹出时遮挡输入框：AndroidBug5497Workaround.assistActivity(activity, isFullScreen);
 */
public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    public static void assistActivity(Activity activity,boolean isFullScreen) {
        // The content view must already be set, or getChildAt(0) has no child to track.
        new AndroidBug5497Workaround(activity,isFullScreen);
    }

    private boolean isFullScreen;
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always sets a height.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(Activity activity,boolean isFullScreen) {
        this.isFullScreen=isFullScreen;
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // More than a quarter of the root height hidden counts as keyboard shown: root 2000
            // and visible 1200 give a difference of 800 > 500, so the height is 1200; visible 1900
            // gives 100, so the height is 2000.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            // Recording the height means the layout this triggers does not resize again unless the
            // visible frame changes.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // In full-screen mode the height counts from the screen top to the visible bottom edge;
        // otherwise the top inset is subtracted.
        if (isFullScreen){//全屏
            return r.bottom;
        }else{

            return (r.bottom - r.top);
        }
    }
}
