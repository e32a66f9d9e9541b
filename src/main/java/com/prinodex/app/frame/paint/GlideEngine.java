package com.prinodex.app.frame.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

/**
 * PictureSelector's image loader: local paths, file:// and content:// URIs and http(s) URLs are
 * decoded with BitmapFactory off the UI thread, scaled down to about the size they are shown at.
 */
public class GlideEngine implements ImageEngine {
    private static final String TAG = "GlideEngine";
    /** A picture this many times taller than wide is a long one. */
    private static final int LONG_IMAGE_RATIO = 3;
    private static final int GRID_SIZE = 300;

    private static GlideEngine instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GlideEngine() {
    }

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
        load(context, url, imageView, screenSize(context), ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * The preview: a long picture goes to the zoomable long-image view, any other to the image view.
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView,
                          SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        if (callback != null) {
            callback.onShowLoading();
        }
        imageView.setTag(url);
        int maxSize = screenSize(context);
        executor.execute(() -> {
            Bitmap bitmap = decode(context, url, maxSize);
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onHideLoading();
                }
                if (bitmap == null || !url.equals(imageView.getTag())) {
                    return;
                }
                boolean isLong = bitmap.getHeight() > bitmap.getWidth() * LONG_IMAGE_RATIO;
                if (isLong && longImageView != null) {
                    imageView.setVisibility(ImageView.GONE);
                    longImageView.setVisibility(ImageView.VISIBLE);
                    longImageView.setQuickScaleEnabled(true);
                    longImageView.setZoomEnabled(true);
                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    longImageView.setImage(ImageSource.cachedBitmap(bitmap), new ImageViewState(0, new PointF(0, 0), 0));
                } else {
                    if (longImageView != null) {
                        longImageView.setVisibility(ImageView.GONE);
                    }
                    imageView.setVisibility(ImageView.VISIBLE);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        load(context, url, imageView, GRID_SIZE, ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        load(context, url, imageView, GRID_SIZE, ImageView.ScaleType.CENTER_CROP);
    }

    private void load(Context context, String url, ImageView imageView, int maxSize, ImageView.ScaleType scaleType) {
        // A recycled row may be bound to another picture before this one is decoded.
        imageView.setTag(url);
        imageView.setImageBitmap(null);
        executor.execute(() -> {
            Bitmap bitmap = decode(context, url, maxSize);
            mainHandler.post(() -> {
                if (bitmap != null && url.equals(imageView.getTag())) {
                    imageView.setScaleType(scaleType);
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    private static int screenSize(Context context) {
        return Math.max(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * null when the picture cannot be read.
     */
    private static Bitmap decode(Context context, String url, int maxSize) {
        if (url == null) {
            return null;
        }
        try {
            byte[] data = null;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                data = download(url);
            } else if (url.startsWith("content://")) {
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(url))) {
                    data = in == null ? null : Okio.buffer(Okio.source(in)).readByteArray();
                }
            }
            String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (data != null) {
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } else {
                BitmapFactory.decodeFile(path, options);
            }
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= maxSize
                    || options.outHeight / (options.inSampleSize * 2) >= maxSize * LONG_IMAGE_RATIO) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
                    : BitmapFactory.decodeFile(path, options);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "decode " + url, e);
            return null;
        }
    }

    private static byte[] download(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpUtils.getInstance().getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().bytes();
        }
    }
}
