/*
 * Image effects for the paint tool plus a unit conversion. getMosaic pixelates by filling each
 * block-sized square with the color of its top-left pixel. getBlur applies one pass of a radius-8
 * box blur, rows then columns, through the transposing helper blur. dp2px scales dp by screen
 * density.
 */
package com.prinodex.app.frame.paint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

public class MosaicUtil {

    /**
     * 获得马赛克图片
     * @param bitmap 源图片
     * @param block  方格大小
     */
    public static Bitmap getMosaic(Bitmap bitmap, int block) {
        //需要处理的小块
        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(newWidth,newHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        // Despite its name, row counts blocks across the width: width 100 with block 30 gives
        // ceil(3.33) = 4, and the last block is clipped to 90..100 below.
        int row = (int) Math.ceil(newWidth/ (float)block); //小块的行数
        int col = (int) Math.ceil(newHeight/(float)block); //小块的列数

        Rect rect;
        int color;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                //获取小块中左上角一个像素点的颜色值，去替换这一小块
                color = bitmap.getPixel(i*block, j*block);

                int botX = (i+1)*block;
                if (botX > newWidth){
                    botX = newWidth;
                }
                int botY =  (j+1)*block;
                if (botY > newHeight){
                    botY = newHeight;
                }

                rect = new Rect(i*block,j*block,botX,botY);
                paint.setColor(color);
                canvas.drawRect(rect,paint);
            }
        }

        canvas.save();
        return newBitmap;
    }

    private static int[] mosaic(int[] pixels, int width, int height, int block) {
        // The vertical block size follows the aspect ratio: width 200, height 100 and block 20
        // give 10.
        int newheight = block * height / width;
        int colorRGB = 0; // 保存RGB颜色
        int[] colors = new int[width * height]; // 保存像素RGB值的数组
        int x = 0;
        int y = 0;
        int newX = 0;
        int newY = 0;
        for ( int i = 0; i < width; i++ ) {
            for ( int j = 0; j < height; j++ ) {
                // x and y are the block's top-left corner; the sample is taken half a block
                // further in, capped at width and height.
                x = i - (i % block);
                y = j - (j % newheight);
                newX = x + (block / 2) > width ? width : x + (block / 2);
                newY = y + (newheight / 2) > height ? height : y + (newheight / 2);
                colorRGB = pixels[newX + newY * width];
                colors[j * width + i] = colorRGB;
            }
        }
        return colors;
    }

    /**
     * 获得模糊图片
     */
    public static Bitmap getBlur(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pix = new int[w * h];
        int[] pixtmp = new int[w * h];
        Bitmap bmout = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        final int k = 1;
        for (int i =0;i<k;i++) {
            // blur writes its output transposed, so the second call with w and h swapped blurs
            // columns and restores the original orientation in pix.
            blur(pix, pixtmp, w, h, 8);
            blur(pixtmp, pix, h, w, 8);
        }
        bmout.setPixels(pix, 0, w, 0, 0, w, h);
        return bmout;
    }

    private static void blur(int[] pixin, int[] pixout, int w, int h, int radius) {
        int wm = w - 1;
        int div = radius * 2 + 1;

        int r, g, b, a;

        // 预先计算除以div的结果
        int[] dv = new int[div * 256];
        for (int i = 0; i < dv.length; i++)
            dv[i] = i / div;

        int yw = 0;

        for (int y = 0; y < h; y++) {
            r = g = b = a = 0;
            // Initial window for x = 0; clamping repeats the edge pixel for positions left of it.
            for (int i = -radius; i <= radius; i++) {
                int c = pixin[clamp(i, 0, wm) + yw];
                a += (c >> 24) & 0xff;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            // p starts at y and steps by h, so pixel (x, y) is written to x * h + y, its
            // transposed position.
            for (int x = 0, p = y; x < w; x++, p += h) {
                pixout[p] = (dv[a] << 24) | (dv[r] << 16) | (dv[g] << 8) | dv[b];
                // Slides the window one step, adding the pixel entering on the right and
                // subtracting the one leaving; both are clamped to the row.
                int i0 = x + radius + 1;
                if (i0 > wm)
                    i0 = wm;
                int i1 = x - radius;
                if (i1 < 0)
                    i1 = 0;
                int c0 = pixin[i0 + yw];
                int c1 = pixin[i1 + yw];

                a += ((c0 >> 24) & 0xff) - ((c1 >> 24) & 0xff);
                // Channels are masked before subtracting, so one channel's difference cannot
                // borrow from another before the shift.
                r += ((c0 & 0x00ff0000) - (c1 & 0x00ff0000)) >> 16;
                g += ((c0 & 0x0000ff00) - (c1 & 0x0000ff00)) >> 8;
                b += (c0 & 0x000000ff) - (c1 & 0x000000ff);
            }
            yw += w;
        }
    }

    private static int clamp(int x, int a, int b) {
        return (x < a) ? a : (x > b) ? b : x;
    }

    /**
     * 将dp转换为对应的像素
     * @param context 调用的页面信息
     * @param dp dp
     * @return dp对应的像素
     */
    public static int dp2px(Context context, int dp) {
        // applyDimension multiplies dp by the display density, so 10 dp at density 2 gives 20 px,
        // which is then rounded.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()));
    }
}
