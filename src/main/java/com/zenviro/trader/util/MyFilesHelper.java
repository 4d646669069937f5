package com.zenviro.trader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.zenviro.trader.TraderApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFilesHelper {

	private static final int TIMEOUT = 30 * 1000;

	/**
	 * Fetches url with a GET into dir/fileName, replacing any earlier copy, and returns that file.
	 * Any failure, an HTTP status other than 200 included, is thrown.
	 */
	public static File downFile(String url, String dir, String fileName) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			return saveStream(conn.getInputStream(), new File(dir, fileName));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Copies the bundled asset to dir/fileName.
	 */
	public static void copyAssetFile(String asset, String dir, String fileName) throws IOException {
		InputStream in = TraderApplication.getTrader().mAppContext.getAssets().open(asset);
		saveStream(in, new File(dir, fileName));
	}

	public static File copyFile(String src, String dst) throws IOException {
		return saveStream(new FileInputStream(src), new File(dst));
	}

	/**
	 * Deletes path and everything under it.
	 */
	public static void deleteAllFilesOfDir(File path) {
		if (path.isDirectory()) {
			for (File child : path.listFiles()) {
				deleteAllFilesOfDir(child);
			}
		}
		path.delete();
	}

	/**
	 * The app's folder on the external card, named after the package as the log file's is.
	 */
	public static String getAppExCardDirectoryPath() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ TraderApplication.getTrader().mAppContext.getPackageName();
	}

	/**
	 * Draws the view on white and adds it to the gallery as a JPEG titled fileName.
	 */
	public static void SaveViewAsImageToGallery(View view, String fileName) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		MediaStore.Images.Media.insertImage(view.getContext().getContentResolver(), bitmap, fileName, fileName);
		bitmap.recycle();
	}

	/**
	 * Writes in to file, making its folder if needed, and closes in.
	 */
	static File saveStream(InputStream in, File file) throws IOException {
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}
}
