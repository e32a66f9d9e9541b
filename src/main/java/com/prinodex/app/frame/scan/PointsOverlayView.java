package com.prinodex.app.frame.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a dot on each point of the QR code the reader found.
 */
public class PointsOverlayView extends View {

    private PointF[] points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PointsOverlayView(Context context) {
        this(context, null);
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The points in this view's coordinates, as QRCodeReaderView gives them.
     */
    public void setPoints(PointF[] points) {
        this.points = points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null) {
            return;
        }
        float radius = 5 * getResources().getDisplayMetrics().density;
        for (PointF point : points) {
            canvas.drawCircle(point.x, point.y, radius, paint);
        }
    }
}
