/*
 * Shows a base image scaled to fit the view and lets the user draw on it in one of two modes:
 * mosaic strokes that reveal a cover image, or colored pen strokes. Touch points are converted to
 * original-image pixels and stored as PaintPath lists, one list per mode, and after each change
 * the matching layer is re-rendered at full image size. onDraw stacks the base, mosaic and pen
 * layers into mImageRect, and getPaintBitmap flattens them at original size. A background must be
 * set first, because it fixes the image size that layout, touch handling and rendering depend on.
 */
package com.prinodex.app.frame.paint.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.prinodex.app.frame.paint.listener.PaintViewTouchListener;
import com.prinodex.app.frame.paint.model.PaintPath;
import com.prinodex.app.frame.paint.model.PaintType;
import com.prinodex.app.frame.paint.util.MosaicUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 画笔视图
 */

public class PaintView extends ViewGroup {

    public static final String TAG = "PaintView";
    public static final int DEFAULT_PAINT_COLOR = 0xFFFF0000;
    private static final int MOSAIC_DEFAULT_WIDTH = 60;
    private static final int INNER_PADDING = 0;
    public static final int MAX_PATH_WIDTH = 60;
    public static final int DEFAULT_PATH_WIDTH = 10;

    private Paint mPaint;

    /**
     * 手指每一次按下模式时的处理，主要是记录按下的位置
     */
    private int startX;
    /**
     * Both coordinates are in image pixels and stay at the press point for the whole gesture, so
     * moves are measured against the press, not against the previous move.
     */
    private int startY;


    /**
     * 绘图类型,默认马赛克
     */
    private PaintType paintType = PaintType.MOSAIC;

    /**
     * Display area of the image in view coordinates, set by onLayout; it stays empty until the
     * first layout with an image.
     */
    private Rect mImageRect;

    /**
     * 画笔颜色
     */
    private int paintColor;
    /**
     * 画笔大小
     */
    private int paintWidth;

    /**
     * 底层图像
     */
    private Bitmap bmBaseLayer;

    /**
     * 用于修饰图层的图像
     */
    private Bitmap bmCoverLayer;

    /**
     * 记录马赛克连续的点对应的透明区域
     */
    private Bitmap bmMosaicLayer;

    /**
     * 记录画笔路径的画布
     */
    private Bitmap paintBitMap;

    /**
     * 马赛克用户编辑点的列表
     */
    private List<PaintPath> mosaicPaths;

    /**
     * 画笔用户编辑点的列表
     */
    private List<PaintPath> paintPaths;

    /**
     * 当前页面正在画的线路径
     */
    private PaintPath touchPath;

    private PaintViewTouchListener touchListener;

    /**
     * Zero while INNER_PADDING is 0, so the image may fill the full width or height of the view.
     */
    private int mPadding;

    /**
     * Original image size in pixels; zero means no image, and touch handling, layer rendering and
     * layout then return early.
     */
    private int mImageWidth;
    private int mImageHeight;


    public PaintView(Context context) {
        super(context);
        initDrawView();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawView();
    }

    private void initDrawView() {
        mosaicPaths = new ArrayList<>();
        paintPaths = new ArrayList<>();
        mPadding = dp2px(INNER_PADDING);

        paintWidth = DEFAULT_PATH_WIDTH;
        paintColor = DEFAULT_PAINT_COLOR;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getPaintWidth());
        mPaint.setColor(paintColor);

        mImageRect = new Rect();

        setWillNotDraw(false);
        setPaintType(PaintType.MOSAIC);
    }

    /**
     * Mosaic strokes are always 60 dp converted to pixels, whatever the brush width; pen strokes
     * use the brush width in dp.
     */
    private int getPaintWidth() {
        switch (paintType) {
            case MOSAIC:
                /*马赛克固定为60*/
                return dp2px(MOSAIC_DEFAULT_WIDTH);
            case PAINT:
                return dp2px(paintWidth);
        }
        return dp2px(paintWidth);
    }

    private int dp2px(int dp) {
        return MosaicUtil.dp2px(getContext(), dp);
    }

    /**
     * Affects only later strokes, since each path keeps the width it was given at touch-down.
     */
    public void setPaintBrushWidth(int paintWidth) {
        this.paintWidth = paintWidth;
    }

    public void setPaintType(PaintType type) {
        this.paintType = type;
    }

    /**
     * A missing or undecodable file leaves all state as it was; otherwise reset recycles every
     * layer, the previous base included, before the new image takes over.
     */
    public void setMosaicBackgroundResource(String filePath) {
        File srcFile = new File(filePath);
        if (!srcFile.exists()) {
            Log.w(TAG, "setSrcPath invalid file path " + filePath);
            return;
        }
        Bitmap srcBitmap = BitmapFactory.decodeFile(filePath);
        if (srcBitmap == null) {
            Log.w(TAG, "setSrcPath undecodable file " + filePath);
            return;
        }
        reset();
        mImageWidth = srcBitmap.getWidth();
        mImageHeight = srcBitmap.getHeight();
        bmBaseLayer = srcBitmap;
        // Layout has to run again so that mImageRect fits the new image size.
        requestLayout();
        invalidate();
    }

    /**
     * A missing file switches to pen mode, while an undecodable one changes nothing. The decoded
     * cover is used at its own size, and existing mosaic paths are kept and redrawn through it.
     */
    public void setMosaicResource(String filePath) {
        File srcFile = new File(filePath);
        if (!srcFile.exists()) {
            Log.w(TAG, "setSrcPath invalid file path " + filePath);
            setPaintType(PaintType.PAINT);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap != null) {
            setPaintType(PaintType.MOSAIC);
            if (bmCoverLayer != null) {
                bmCoverLayer.recycle();
            }
            bmCoverLayer = bitmap;
            updatePathMosaic();
            invalidate();
        } else {
            Log.i(TAG, " setMosaicResource bitmap = null ");
        }
    }

    /**
     * The view takes this bitmap as its base layer and recycles it on the next reset.
     */
    public void setMosaicBackgroundResource(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "setMosaicBackgroundResource : bitmap == null");
            return;
        }
        reset();
        mImageWidth = bitmap.getWidth();
        mImageHeight = bitmap.getHeight();
        bmBaseLayer = bitmap;
        requestLayout();
        invalidate();
    }

    /**
     * Needs a background first: with a zero image size, Bitmap.createBitmap throws
     * IllegalArgumentException. Clears both path lists and starts an empty pen layer.
     */
    public void setMosaicResource(Bitmap bitmapSrc) {
        setPaintType(PaintType.MOSAIC);
        if (bmCoverLayer != null) {
            bmCoverLayer.recycle();
        }
        paintPaths.clear();
        mosaicPaths.clear();
        bmCoverLayer = getBitmap(bitmapSrc);
        paintBitMap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        updatePathMosaic();
        invalidate();
    }

    /**
     * Copies the source into an image-sized bitmap at the origin, so a larger source is cropped
     * and a smaller one leaves the rest transparent.
     */
    private Bitmap getBitmap(Bitmap bitmapSrc) {
        Bitmap newb = Bitmap.createBitmap(mImageWidth
                , mImageHeight, Bitmap.Config.ARGB_8888);// 创建一个与底图同样大小的位图
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(bitmapSrc, 0, 0, null);// 在 0，0坐标开始画入src
        cv.save();// 保存
        return newb;
    }


    public void clear() {
        mosaicPaths.clear();
        paintPaths.clear();
        // An empty mosaic layer, not none: saving reads the picture through it.
        updatePathMosaic();
        // The pen layer is dropped rather than redrawn empty; onDraw skips it while it is null.
        if (paintBitMap != null) {
            paintBitMap.recycle();
            paintBitMap = null;
        }
        invalidate();
        // Reports zero remaining steps for the current mode.
        savePathChange();
    }

    /**
     * Zeroing the size disables touch handling and rendering until a new background arrives; this
     * method itself neither redraws nor relayouts, and it always returns true.
     */
    public boolean reset() {
        mImageWidth = 0;
        mImageHeight = 0;
        if (bmCoverLayer != null) {
            bmCoverLayer.recycle();
            bmCoverLayer = null;
        }
        if (bmBaseLayer != null) {
            bmBaseLayer.recycle();
            bmBaseLayer = null;
        }
        if (bmMosaicLayer != null) {
            bmMosaicLayer.recycle();
            bmMosaicLayer = null;
        }
        if (paintBitMap != null) {
            paintBitMap.recycle();
            paintBitMap = null;
        }
        mosaicPaths.clear();
        paintPaths.clear();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Children see the event first; this view then consumes every event by returning true.
        super.dispatchTouchEvent(event);
        boolean isHandle = false;
        if (touchListener != null) {
            isHandle = touchListener.onTouchEvent(event);
        }
        // When the listener claims an event, the newest path of the current mode is removed, so a
        // claimed gesture leaves no stroke in the list.
        if (isHandle) {
            removeLastSavePath();
            return true;
        } else {
            onPathEvent(event.getAction(), (int) event.getX(), (int) event.getY());
            return true;
        }
    }

    private void removeLastSavePath() {
        // A press outside the image added no path.
        if (touchPath == null) {
            return;
        }
        if (paintType == PaintType.MOSAIC) {
            if (mosaicPaths != null && !mosaicPaths.isEmpty()) {
                mosaicPaths.remove(mosaicPaths.size() - 1);
            }
        } else {
            if (paintPaths != null && !paintPaths.isEmpty()) {
                paintPaths.remove(paintPaths.size() - 1);
            }
        }
    }

    private void onPathEvent(int action, int x, int y) {
        // A press starts no path until it is inside the image; its moves then draw nothing.
        if (action == MotionEvent.ACTION_DOWN) {
            touchPath = null;
        }
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            return;
        }
        // Touches outside mImageRect are ignored; the edges count as inside.
        if (x < mImageRect.left || x > mImageRect.right) {
            return;
        }
        if (y < mImageRect.top || y > mImageRect.bottom) {
            return;
        }
        /*显示区域相对原图的缩放倍数*/
        float scaleFactor = ((float) (mImageRect.right - mImageRect.left)) / mImageWidth;

        int x1 = (int) ((x - mImageRect.left) / scaleFactor);
        int y1 = (int) ((y - mImageRect.top) / scaleFactor);

        if (action == MotionEvent.ACTION_DOWN) {
            startX = x1;
            startY = y1;
            // The path joins its list at press time, so a press with no moves still counts as an
            // undo step.
            touchPath = new PaintPath();
            touchPath.drawPath = new Path();
            touchPath.drawPath.moveTo(x1, y1);
            touchPath.paintWidth = getPaintWidth();
            touchPath.paintColor = paintColor;
            if (paintType == PaintType.MOSAIC) {
                mosaicPaths.add(touchPath);
            } else {
                paintPaths.add(touchPath);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            int dx = Math.abs(startX - x1);
            int dy = Math.abs(startY - y1);
            // Moves within 4 image pixels of the press on both axes are ignored; once one goes
            // past that, every later move draws, since the start point is never updated.
            if (touchPath != null && (dx >= 4 || dy >= 4)) {
                touchPath.drawPath.lineTo(x1, y1);
                if (paintType == PaintType.MOSAIC) {
                    // Only the current mode's layer is rebuilt, from all of its paths.
                    updatePathMosaic();
                } else {
                    updatePaint();
                }
                invalidate();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // A release outside the image returns early above, so it reports no step change.
            savePathChange();
        }
    }

    /**
     * Rebuilds the mosaic layer. Strokes are drawn opaque into a mask, then the cover is drawn
     * into a fresh transparent layer, and DST_IN keeps cover pixels only where the mask has alpha.
     * Without a cover the layer stays transparent. Each call allocates two full-size bitmaps.
     */
    private void updatePathMosaic() {
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            return;
        }
        if (bmMosaicLayer != null) {
            bmMosaicLayer.recycle();
        }
        bmMosaicLayer = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        Bitmap tempBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(10));
        paint.setStrokeWidth(getPaintWidth());
        // The color only supplies opacity to the mask; DST_IN uses the mask's alpha, not its
        // color.
        paint.setColor(Color.BLUE);

        Canvas mosCanvas = new Canvas(tempBitmap);
        for (PaintPath mpath : mosaicPaths) {
            Path p = mpath.drawPath;
            /*使用路径记录的画笔大小*/
            paint.setStrokeWidth(mpath.paintWidth);
            mosCanvas.drawPath(p, paint);
        }

        mosCanvas.setBitmap(bmMosaicLayer);
        /*先恢复全透明*/
        mosCanvas.drawARGB(0, 0, 0, 0);
        /*覆盖层*/
        if (bmCoverLayer != null) {
            mosCanvas.drawBitmap(bmCoverLayer, 0, 0, null);
        }
        // Clearing the stroke settings makes the mask draw as a plain bitmap under DST_IN.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mosCanvas.drawBitmap(tempBitmap, 0, 0, paint);
        paint.setXfermode(null);

        mosCanvas.save();
        tempBitmap.recycle();
    }

    /**
     * Redraws every pen path, each with its own width and color, into a fresh transparent layer
     * the size of the image.
     */
    private void updatePaint() {
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            return;
        }
        if (paintBitMap != null) {
            paintBitMap.recycle();
        }
        paintBitMap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(10));

        Canvas mosCanvas = new Canvas(paintBitMap);
        for (PaintPath mpath : paintPaths) {
            Path p = mpath.drawPath;
            paint.setStrokeWidth(mpath.paintWidth);
            paint.setColor(mpath.paintColor);
            mosCanvas.drawPath(p, paint);
        }
        mosCanvas.save();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bmBaseLayer != null) {
            // Layers are drawn bottom to top, and each whole bitmap is scaled into mImageRect so
            // all three line up.
            canvas.drawBitmap(bmBaseLayer, null, mImageRect, null);
        }
        if (bmMosaicLayer != null) {
            canvas.drawBitmap(bmMosaicLayer, null, mImageRect, null);
        }
        if (paintBitMap != null) {
            canvas.drawBitmap(paintBitMap, null, mImageRect, null);
        }
    }

    /**
     * Fits the image inside the view at its aspect ratio and centers it. Example: a 1080×1920 view
     * and a 2000×1500 image give scaleX 0.54 and scaleY 1.28, so the scale is 0.54, the display is
     * 1080×810 and its top is 555.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        int maxImageWidth = width - 2 * mPadding;
        int maxImageHeight = height - 2 * mPadding;

        float scaleX = ((float) maxImageWidth) / mImageWidth;
        float scaleY = ((float) maxImageHeight) / mImageHeight;
        float scale = (scaleX < scaleY) ? scaleX : scaleY;
        int displayW = (int) (mImageWidth * scale);
        int displayH = (int) (mImageHeight * scale);
        int left1 = (width - displayW) / 2;
        int top1 = (height - displayH) / 2;

        mImageRect.set(left1, top1, left1 + displayW, top1 + displayH);

    }

    /**
     * Returns null until a mosaic layer exists, which requires a background. Otherwise returns a
     * new bitmap at original size, owned by the caller, with the base, mosaic and pen layers
     * flattened in display order.
     */
    public Bitmap getPaintBitmap() {
        if (bmMosaicLayer == null) {
            return null;
        }
        Bitmap tempBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        Canvas mosCanvas = new Canvas(tempBitmap);
        mosCanvas.drawBitmap(bmBaseLayer, 0, 0, null);
        mosCanvas.drawBitmap(bmMosaicLayer, 0, 0, null);
        if (paintBitMap != null) {
            mosCanvas.drawBitmap(paintBitMap, 0, 0, null);
        }
        mosCanvas.save();
        return tempBitmap;
    }

    public void setPaintViewTouchListener(PaintViewTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Removes the last mosaic stroke whatever the current mode; updateView then rebuilds both
     * layers.
     */
    public void repealMosaicOneStep() {
        if (mosaicPaths != null && !mosaicPaths.isEmpty()) {
            mosaicPaths.remove(mosaicPaths.size() - 1);
            updateView();
        }
    }

    public void repealPaintOneStep() {
        if (paintPaths != null && !paintPaths.isEmpty()) {
            paintPaths.remove(paintPaths.size() - 1);
            updateView();
        }
    }

    private void updateView() {
        updatePathMosaic();
        updatePaint();
        invalidate();
        // The count reported is that of the current mode's list, which may not be the list just
        // shortened.
        savePathChange();
    }

    private void savePathChange() {
        if (touchListener != null) {
            List<PaintPath> path = (paintType == PaintType.MOSAIC) ? mosaicPaths : paintPaths;
            touchListener.onRepealStepsChanged(path.size(), paintType);
        }
    }

    public void setColor(int color) {
        this.paintColor = color;
    }
}
