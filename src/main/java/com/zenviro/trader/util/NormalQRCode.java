package com.zenviro.trader.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * A QR code image of a text, held in memory until recycleBitmap.
 */
public class NormalQRCode {
	private static final int SIZE = 400;
	private Bitmap mBitmap;

	/**
	 * fileName names the picture; only the bitmap is made here. The caller saves the shown view
	 * under that name itself (MyFilesHelper.SaveViewAsImageToGallery).
	 */
	public void setPicture(String fileName, String content) {
		recycleBitmap();
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			mBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			Log.e("NormalQRCode", fileName, e);
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void recycleBitmap() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
