/*
 * Builds QR code bitmaps, optionally with a centered logo, and stamps them onto a larger image.
 * addQrcode sizes the code from the image's shorter side and generates it through createQrcode. It
 * then places the code with getLocation and draws it onto the image itself, or onto a mutable copy
 * of it. addQrcodeToFile wraps this with decoding the image from a path and saving the result back
 * to the same path.
 */
package com.prinodex.app.frame.paint.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.paint.model.BitmapLocation;
import com.prinodex.app.frame.util.image.ImageUtil;

public class QRCodeUtil {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private QRCodeUtil() {
    }

    /**
     * Returns the plain QR bitmap when icon is null, otherwise a new bitmap with the icon
     * overlaid; width goes straight to the encoder.
     */
    public static Bitmap createQrcode(Bitmap icon, String text, int width) throws Exception {
        //解决中文乱码问题
        String str = new String(text.getBytes("UTF-8"), "ISO-8859-1");
        Bitmap qrImage = EncodingHandler.createQRCode(str, width);
        if (icon != null) {
            return addLogo(qrImage, icon);
        } else {
            return qrImage;
        }
    }

    /**
     * Returns null when the QR bitmap is null or zero-sized or when drawing fails, and returns the
     * QR bitmap itself when the icon is zero-sized.
     */
    private static Bitmap addLogo(Bitmap qrBitmap, Bitmap icon) {
        Bitmap out = null;
        if (qrBitmap == null) {
            return null;
        }
        if (icon == null) {
            return qrBitmap;
        }
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();
        int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();
        if (qrWidth != 0 && qrHeight != 0) {
            if (iconWidth != 0 && iconHeight != 0) {
                // Sizes the icon to one eighth of the QR width: a 400-wide code and a 100-wide
                // icon give 0.5, so the icon is drawn 50 wide; height uses the same factor,
                // keeping its aspect ratio.
                float scaleFactor = qrWidth * 1.0f / 8 / iconWidth;
                out = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
                try {
                    Canvas canvas = new Canvas(out);
                    canvas.drawBitmap(qrBitmap, 0, 0, null);
                    // Scaling about the center and then drawing the icon centered in unscaled
                    // coordinates keeps it centered: an icon at (150,150)–(250,250) shrinks about
                    // (200,200) to (175,175)–(225,225).
                    canvas.scale(scaleFactor, scaleFactor, qrWidth / 2, qrHeight / 2);
                    canvas.drawBitmap(icon, (qrWidth - iconWidth) / 2, (qrHeight - iconHeight) / 2, null);
                    canvas.save();
                    canvas.restore();
                } catch (Exception e) {
                    out = null;
                    e.getStackTrace();
                }
            } else {
                return qrBitmap;
            }
        } else {
            return null;
        }
        return out;
    }


    /**
     * Overwrites the source file with the stamped image; a file that fails to decode gives a null
     * bitmap, which addQrcode rejects with an exception.
     */
    public static boolean addQrcodeToFile(String srcFilePath, String qrcodeStr, float portion, Location location) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(srcFilePath);
        Bitmap b = addQrcodeToBitmap(bitmap, qrcodeStr, portion, location);
        return ImageUtil.saveBitmap(b, srcFilePath);
    }


    public static Bitmap addQrcodeToBitmap(Bitmap bitmap, String qrcodeStr, float portion, Location location) throws Exception {
        Bitmap b;
        // The logo is the app's icon resource, decoded again on every call.
        Bitmap icon = BitmapFactory.decodeResource(MainApplication.getMainApp().getResources(), R.mipmap.sky_icon);
        b = QRCodeUtil.addQrcode(bitmap, icon, qrcodeStr, portion, Location.LEFT_BOTTOM);
        return b;
    }

    /**
     * 将二维码加入到图像上
     *
     * @param baseBitmap  需要在baseBitmap上添加二维码
     * @param logoBitmap  二维码中间需要添加的logo图标
     * @param qrcodeStr   二维码字符串
     * @param portion     二维码宽度与图像短边的比例，小于等于0时取0.25
     * @param qrcLocation 二维码在图像中的位置，例如 左上角
     */
    public static Bitmap addQrcode(Bitmap baseBitmap, Bitmap logoBitmap,
                                   String qrcodeStr, float portion, Location qrcLocation) throws Exception {
        if (baseBitmap == null) {
            throw new Exception("baseBitmap is null");
        }
        if (portion <= 0) {
            portion = 0.25f;
        }
        float bW = baseBitmap.getWidth();
        float bH = baseBitmap.getHeight();
        // Example: a 1000×800 image with portion 0.25 gives a target width of 200.
        float w = portion * ((bW < bH) ? bW : bH);
        Bitmap qrcbm = createQrcode(logoBitmap, qrcodeStr, (int) w);
        /*如果二维码的宽度不满足选择指定，重新生成一个满足的*/
        if ((double) (qrcbm.getWidth()) < (double) w * 0.9) {
            qrcbm = createQrcode(logoBitmap, qrcodeStr, (int) (w / 0.9));
        }
        // The width stands for both sides, treating the code as square.
        double r = qrcbm.getWidth();
        BitmapLocation bMap = getLocation(bW, bH, r, r, qrcLocation);
        float x = (float) (bMap.getLeft());
        float y = (float) (bMap.getTop());

        /*baseBitmap不可编辑时，复制一份再绘制*/
        Bitmap out = baseBitmap;
        Canvas canvas;
        try {
            // The Canvas constructor throws on an immutable bitmap; the caller then receives a
            // mutable ARGB_8888 copy and baseBitmap stays untouched, otherwise the input itself is
            // drawn on and returned.
            canvas = new Canvas(baseBitmap);
        } catch (Exception ex) {
            out = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(out);
        }
        canvas.drawBitmap(qrcbm, x, y, null);
        return out;
    }

    /**
     * Nine anchor positions, turned into pixel offsets by getLocation.
     */
    public enum Location {
        LEFT, RIGHT, TOP, BOTTOM, CENTER, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM

    }

    /**
     * Computes the top-left corner of a w×h box inside bW×bH: it starts centered and each case
     * overrides one or both axes. Example: bW 1000 and w 200 give x 400 when centered, 0 for LEFT
     * and 800 for RIGHT.
     */
    public static BitmapLocation getLocation(double bW, double bH, double w, double h, Location loc) {
        double x = (bW / 2) - (w / 2), y = (bH / 2) - (h / 2);
        switch (loc) {
            case LEFT:
                x = 0;
                break;
            case RIGHT:
                x = bW - w;
                break;
            case TOP:
                y = 0;
                break;
            case BOTTOM:
                y = bH - h;
                break;
            case CENTER:
                break;
            case LEFT_TOP:
                x = 0;
                y = 0;
                break;
            case RIGHT_TOP:
                x = bW - w;
                y = 0;
                break;
            case LEFT_BOTTOM:
                x = 0;
                y = bH - h;
                break;
            case RIGHT_BOTTOM:
                x = bW - w;
            // Every constant has its own case, so this default is reached only by falling through
            // from RIGHT_BOTTOM, which takes its bottom edge from here.
            default:
                y = bH - h;
                break;
        }
        // The vertical offset is passed first and the horizontal one second.
        return new BitmapLocation(y, x);
    }



}
