/*
 * Image view that draws as usual but turns any exception thrown while drawing into a log entry and
 * an optional listener callback, so the app does not crash.
 */
package com.prinodex.app.frame.paint.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 图形显示控件
 * 捕获绘制已回收Bitmap时onDraw抛出的异常，避免崩溃
 */
public class ShowImageView extends AppCompatImageView {
    private ImageErrorDrawListener listener;
    public ShowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setErrorListener(ImageErrorDrawListener listener){
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try{
            super.onDraw(canvas);
        }catch (Exception e){
            Log.e("ShowImageView","ShowImageView  -> onDraw() Canvas: trying to use a recycled bitmap");
            if (listener != null) {
                listener.onDrawError();
            }
        }
    }

    /**
     * Callback for failed draws, registered through setErrorListener.
     */
    public  interface ImageErrorDrawListener{
        void onDrawError();
    }

}
