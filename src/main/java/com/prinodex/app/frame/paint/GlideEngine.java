package com.prinodex.app.frame.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * PictureSelector's image loader: Glide loads local paths, file:// and content:// URIs and http(s) URLs.
 */
public class GlideEngine implements ImageEngine {
    /**
     * Glide's override(300) decodes grid and folder thumbnails at 300 by 300 pixels, so a large
     * photo does not cost full-size memory per cell.
     */
    private static final int GRID_SIZE = 300;

    private static GlideEngine instance;

    private GlideEngine() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an engine.
     */
    public static GlideEngine createGlideEngine() {
        if (instance == null) {
            synchronized (GlideEngine.class) {
                if (instance == null) {
                    instance = new GlideEngine();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * The preview: a long picture goes to the zoomable long-image view, any other to the image view.
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView,
                          SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        // asBitmap is needed so setResource receives a Bitmap whose width and height can be
        // measured.
        Glide.with(context).asBitmap().load(url).into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                super.onLoadStarted(placeholder);
                if (callback != null) {
                    callback.onShowLoading();
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (callback != null) {
                    callback.onHideLoading();
                }
            }

            @Override
            protected void setResource(Bitmap bitmap) {
                // A null bitmap leaves both views untouched.
                if (bitmap == null) {
                    return;
                }
                if (callback != null) {
                    callback.onHideLoading();
                }
                // A long picture goes to the subsampling view only when the caller supplied one;
                // otherwise it falls through to the plain ImageView.
                if (MediaUtils.isLongImg(bitmap.getWidth(), bitmap.getHeight()) && longImageView != null) {
                    imageView.setVisibility(ImageView.GONE);
                    longImageView.setVisibility(ImageView.VISIBLE);
                    longImageView.setQuickScaleEnabled(true);
                    longImageView.setZoomEnabled(true);
                    // Center-crop as the smallest scale makes a tall picture fill the view's
                    // width, with zoom and quick-scale on so it can be explored.
                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    longImageView.setImage(ImageSource.cachedBitmap(bitmap), new ImageViewState(0, new PointF(0, 0), 0));
                } else {
                    // Both views share one slot, so each load hides the other; a reused preview
                    // that last showed a long picture returns to the plain view.
                    if (longImageView != null) {
                        longImageView.setVisibility(ImageView.GONE);
                    }
                    imageView.setVisibility(ImageView.VISIBLE);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        // Folder covers reuse the grid's 300-pixel center-cropped thumbnail.
        loadGridImage(context, url, imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).override(GRID_SIZE).centerCrop().into(imageView);
    }
}
