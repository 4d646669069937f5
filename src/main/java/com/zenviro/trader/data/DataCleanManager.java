package com.zenviro.trader.data;

import android.content.Context;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.util.MyFilesHelper;

import java.io.File;

/**
 * Wipes what the app keeps of the user on the device: its caches and every saved preference
 * (login, server, company, settings). The files folder stays, as it holds the unpacked theme.
 */
public class DataCleanManager {

	public static void cleanApplicationData() {
		Context context = TraderApplication.getTrader().mAppContext;
		cleanFolder(context.getCacheDir());
		cleanFolder(context.getExternalCacheDir());

		// Cleared through the SharedPreferences themselves, so no cached copy writes them back.
		File[] prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
		if (prefs != null) {
			for (File pref : prefs) {
				String name = pref.getName();
				if (name.endsWith(".xml")) {
					context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE)
							.edit().clear().commit();
				}
			}
		}
	}

	/**
	 * Deletes what is in folder, keeping folder itself; a null or missing folder is skipped.
	 */
	private static void cleanFolder(File folder) {
		if (folder != null && folder.isDirectory()) {
			for (File child : folder.listFiles()) {
				MyFilesHelper.deleteAllFilesOfDir(child);
			}
		}
	}
}
