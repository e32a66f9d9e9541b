/*
 * Renders a string as a square QR code bitmap with ZXing. createQRCode crops the encoder output to
 * the bounding box of its dark modules plus a 5-pixel margin, so its size differs from the
 * requested one. createQRCodeNoWhite keeps the encoder's size and leaves light pixels transparent.
 */
package com.prinodex.app.frame.paint.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public final class EncodingHandler {

	/**
	 * ARGB values with full alpha, written per pixel before setPixels.
	 */
	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * 生成二维码
	 * @param str 二维码包含字符串信息
	 * @param widthAndHeight 二维码的图片大小（像素）
	 * @return 生成的二维码
	 * @throws WriterException 编码格式设置出错
	 */
	public static Bitmap createQRCode(String str, int widthAndHeight) throws WriterException {
		Hashtable<EncodeHintType, Object> hashtable = new Hashtable<>();
		// The UTF-8 hint lets non-ASCII text be encoded.
		hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符编码
		BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hashtable);
		// For example, a dark region 100 pixels wide gives a result 110 pixels wide.
		BitMatrix deleteWhite = deleteWhite(matrix,5);
		int width = deleteWhite.getWidth();
		int height = deleteWhite.getHeight();
		int[] pixels = new int[width * height];
		for ( int y = 0; y < height; y++ ) {
			for ( int x = 0; x < width; x++ ) {
				if ( deleteWhite.get( x , y )) {
					// The row-major index y * width + x matches the stride of width passed to
					// setPixels.
					pixels[y * width + x] = BLACK;
				} else {
					pixels[y * width + x] = WHITE;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * 生成二维码
	 * @param str 二维码包含字符串信息
	 * @param widthAndHeight 二维码的图片大小（像素）
	 * @return 生成的二维码
	 * @throws WriterException 编码格式设置出错
	 */
	public static Bitmap createQRCodeNoWhite(String str, int widthAndHeight) throws WriterException {
		Hashtable<EncodeHintType, Object> hashtable = new Hashtable<>();
		hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符编码
		BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hashtable);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// A new int array is all zero, which is fully transparent in ARGB, so only dark modules
		// are written.
		int[] pixels = new int[width * height];
		for ( int y = 0; y < height; y++ ) {
			for ( int x = 0; x < width; x++ ) {
				if ( matrix.get( x , y )) {
					pixels[y * width + x] = BLACK;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * 删除二维码（BitMatrix类型）四周的空白部分（全是白色像素点）
	 * @param matrix 被删除空白部分的二维码（BitMatrix类型）
	 * @param deleteWhiteWidth 删除后的二维码（BitMatrix类型）四边想要保留的空白边长度
	 * @return 删除后的二维码（BitMatrix类型）
	 */
	private static BitMatrix deleteWhite(BitMatrix matrix, int deleteWhiteWidth) {
		int[] rec = matrix.getEnclosingRectangle();
		// The rectangle holds the left, top, width and height of the set bits.
		int resWidth = rec[2];
		int resHeight = rec[3];

		// Negative margins are clamped to zero, so the new size never drops below the dark region.
		int realDeleteWidth = deleteWhiteWidth < 0 ? 0 : deleteWhiteWidth;

		int newWidth = resWidth + realDeleteWidth * 2;
		int newHeight = resHeight + realDeleteWidth * 2;
		BitMatrix resMatrix = new BitMatrix(newWidth, newHeight);
		resMatrix.clear();
		for (int i = 0; i < resWidth; i++) {
			for (int j = 0; j < resHeight; j++) {
				if (matrix.get(rec[0] + i, rec[1] + j)) {
					// Shifts each set bit so the region's top-left corner lands at (margin,
					// margin).
					resMatrix.set(i + realDeleteWidth, j + realDeleteWidth);
				}
			}
		}
		return resMatrix;
	}
}
