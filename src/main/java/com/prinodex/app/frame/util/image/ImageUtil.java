package com.prinodex.app.frame.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.paint.util.FileMsgUtil;
import com.prinodex.app.frame.paint.util.QRCodeUtil;
import com.prinodex.app.frame.upload.model.CameraContext;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okio.BufferedSource;
import okio.Okio;

/**
 * Image operations: the photo stamp (the ImageMsg lines drawn on the picture, an optional QR code
 * of the message, and the message appended to the saved file), scaling, rotation, saving and the
 * page watermark.
 */
public class ImageUtil {
    /**
     * Photos are decoded at most this many pixels on their long side before stamping.
     */
    private static final int MAX_DECODE_SIDE = 2048;
    /**
     * The QR code's width as a share of the picture's short side.
     */
    private static final float QRCODE_PORTION = 0.25f;

    /**
     * Stamps the photo at cameraContext's file path with its message (and a QR code of it when
     * the context asks for one) and saves the result as a PNG at targetPath. The photo is turned
     * upright first, by its EXIF orientation.
     *
     * @return false when the photo cannot be read or the result cannot be written
     */
    public static boolean acceptImage(CameraContext cameraContext, String targetPath) {
        try {
            String sourcePath = cameraContext.getFilePathName();
            Bitmap source = decodeFile(sourcePath);
            if (source == null) {
                return false;
            }
            source = rotateBitmap(readPictureDegree(sourcePath), source);
            String msg = cameraContext.getMsg();
            Bitmap stamped = stamp(source, msg, cameraContext.isAddQRCode());
            saveStamped(stamped, new File(targetPath), msg);
            return true;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stamps bitmap with the model's image message (and a QR code of it when the model asks for
     * one) and saves it as a PNG in file. The bitmap itself is left unchanged.
     */
    public static void saveBitmapForUpload(Bitmap bitmap, File file, ImageSendModel model) throws Exception {
        String msg = model.getImageMsg();
        saveStamped(stamp(bitmap, msg, model.isAddQRCode()), file, msg);
    }

    /**
     * Writes bitmap to path, as a JPEG when the path ends in .jpg or .jpeg and as a PNG
     * otherwise, creating missing folders.
     *
     * @return false for a null bitmap or a failed write
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        String lower = path.toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns a new bitmap whose JPEG encoding takes about maxKb kilobytes at most: a larger one
     * is scaled down by the square root of the excess, keeping its aspect ratio; a smaller one,
     * or any one while the photo quality in More settings is original, is copied as it is. Null
     * gives null.
     */
    public static Bitmap imageZoom(Bitmap bitmap, double maxKb) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        double kb = out.size() / 1024d;
        if (kb <= maxKb || maxKb <= 0
                || MainApplication.PICTURE_QUALITY_ORIGINAL.equals(MainApplication.getMainApp().getPictureQuality())) {
            return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
        }
        double ratio = Math.sqrt(kb / maxKb);
        int width = Math.max(1, (int) (bitmap.getWidth() / ratio));
        int height = Math.max(1, (int) (bitmap.getHeight() / ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The rotation (0, 90, 180 or 270) that the EXIF orientation of the image at path asks for;
     * 0 when it has none or cannot be read.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * bitmap turned clockwise by degree; the same bitmap for a multiple of 360 or null.
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The file at path as Base64 text without line breaks; "" when it cannot be read.
     */
    public static String imageToBase64(String path) {
        if (path == null) {
            return "";
        }
        try (BufferedSource in = Okio.buffer(Okio.source(new File(path)))) {
            return Base64.encodeToString(in.readByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A byte count for people: "0KB" for nothing, then B, KB, MB or GB with two decimals, e.g.
     * 1536 gives "1.50KB".
     */
    public static String parseFileSize(long size) {
        if (size <= 0) {
            return "0KB";
        }
        if (size < 1024) {
            return size + "B";
        }
        double kb = size / 1024d;
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fKB", kb);
        }
        double mb = kb / 1024d;
        if (mb < 1024) {
            return String.format(Locale.US, "%.2fMB", mb);
        }
        return String.format(Locale.US, "%.2fGB", mb / 1024d);
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The drawable resId drawn at width x height pixels.
     */
    public static Bitmap zoomImage(Resources resources, int resId, int width, int height) {
        Drawable drawable = resources.getDrawable(resId, null);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Covers view with text, repeated across it on a slant in faint grey, so screenshots of the
     * content below carry it.
     */
    public static void setWatermark(View view, String text) {
        view.setBackground(new WatermarkDrawable(text, view.getResources().getDisplayMetrics().density));
    }

    /**
     * A mutable copy of source with the message lines drawn at its top left, white on a dark
     * shadow, and the QR code of the message at its bottom left when addQRCode is set.
     */
    private static Bitmap stamp(Bitmap source, String msg, boolean addQRCode) throws Exception {
        Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
        List<String> lines = messageLines(msg);
        if (!lines.isEmpty()) {
            Canvas canvas = new Canvas(out);
            float textSize = Math.max(12f, Math.min(out.getWidth(), out.getHeight()) / 28f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            paint.setShadowLayer(textSize / 6f, 1f, 1f, Color.BLACK);
            float x = textSize / 2f;
            float y = textSize * 1.5f;
            for (String line : lines) {
                canvas.drawText(line, x, y, paint);
                y += textSize * 1.3f;
            }
        }
        if (addQRCode && !TextUtils.isEmpty(msg)) {
            out = QRCodeUtil.addQrcodeToBitmap(out, msg, QRCODE_PORTION, QRCodeUtil.Location.LEFT_BOTTOM);
        }
        return out;
    }

    /**
     * The non-empty fields of an ImageMsg JSON in reading order: time, author, address,
     * coordinates, description. Text that is not JSON is one line.
     */
    private static List<String> messageLines(String msg) {
        List<String> lines = new ArrayList<>();
        if (TextUtils.isEmpty(msg)) {
            return lines;
        }
        try {
            JSONObject json = new JSONObject(msg);
            for (String key : new String[] {ImageMsg.TIME, ImageMsg.AUTHOR, ImageMsg.ADDRESS, ImageMsg.COORD, ImageMsg.MSG}) {
                String value = json.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    lines.add(value);
                }
            }
        } catch (JSONException e) {
            lines.add(msg);
        }
        return lines;
    }

    /**
     * Saves the stamped picture as a PNG and appends the message to the file's end, where
     * FileMsgUtil reads it back.
     */
    private static void saveStamped(Bitmap bitmap, File file, String msg) throws Exception {
        if (!saveBitmap(bitmap, file.getPath())) {
            throw new IOException("Cannot write " + file);
        }
        if (!TextUtils.isEmpty(msg)) {
            FileMsgUtil.writeMsg2FileEnd(file, msg);
        }
    }

    /**
     * Decodes the image at path, halving it until its long side is at most MAX_DECODE_SIDE.
     */
    private static Bitmap decodeFile(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Draws the watermark text in a slanted grid over its bounds.
     */
    private static class WatermarkDrawable extends Drawable {
        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WatermarkDrawable(String text, float density) {
            this.text = text;
            paint.setColor(0x22000000);
            paint.setTextSize(16 * density);
        }

        @Override
        public void draw(Canvas canvas) {
            int width = getBounds().width();
            int height = getBounds().height();
            float textWidth = paint.measureText(text);
            float stepX = textWidth + paint.getTextSize() * 3;
            float stepY = paint.getTextSize() * 6;
            int diagonal = (int) Math.sqrt(width * (double) width + height * (double) height);
            canvas.save();
            canvas.rotate(-30, width / 2f, height / 2f);
            for (float y = (height - diagonal) / 2f; y < (height + diagonal) / 2f; y += stepY) {
                for (float x = (width - diagonal) / 2f; x < (width + diagonal) / 2f; x += stepX) {
                    canvas.drawText(text, x, y, paint);
                }
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
