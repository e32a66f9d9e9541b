/*
 * Collects finger strokes on a white sheet. The stroke in progress lives in path and is drawn over
 * the sheet on each frame. On lift it is painted into bitmap for good. onSizeChanged creates
 * bitmap and bitmapCanvas, so nothing is kept or saved before the first layout. The sheet is
 * shared under the view's lock, because saveScreen may run on another thread.
 */
package com.prinodex.app.frame.writename;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.prinodex.app.frame.util.image.ImageUtil;

import java.io.File;

/**
 * The signature pad: the finger's strokes are drawn in black on a white sheet, which can be cleared
 * or saved as a PNG.
 */
public class PaintView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Path path = new Path();
    /**
     * Finished strokes. It is null until the view has a size.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private float lastX;
    private float lastY;

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size would make createBitmap throw, so the current sheet is kept.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawColor(Color.WHITE);
        // Earlier strokes are copied to the top left of the new sheet. A shrink crops them.
        if (old != null) {
            bitmapCanvas.drawBitmap(old, 0, 0, null);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move ends the curve at the midpoint between the last and current points,
                // with the last point as the control point. For example, (10,10) then (20,30)
                // curves to (15,20), which smooths the stroke.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // The lock keeps onSizeChanged, clearScreen and saveScreen from changing or
                // reading the sheet while the stroke is painted in.
                synchronized (this) {
                    if (bitmapCanvas != null) {
                        bitmapCanvas.drawPath(path, paint);
                    }
                }
                path.reset();
                break;
            default:
                // Other actions are not consumed and do not update the last point.
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**
     * Wipes every stroke.
     */
    public synchronized void clearScreen() {
        path.reset();
        if (bitmapCanvas != null) {
            bitmapCanvas.drawColor(Color.WHITE);
        }
        invalidate();
    }

    /**
     * Writes the signature to file as a PNG; may run off the UI thread.
     */
    public synchronized void saveScreen(File file) {
        // The lock stops a resize from swapping bitmap during the write. Before layout, bitmap is
        // null and saveBitmap writes nothing. Its result is ignored.
        ImageUtil.saveBitmap(bitmap, file.getPath());
    }
}
