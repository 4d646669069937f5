/*
 * Downloads a trader settings XML file, keeps its Root element, and resolves a language-specific
 * reset-password URL from it. prepareAsync fetches and parses the file into mRootBnode.
 * prepareAllBNodes then caches the ResetPassword child. updateResetPasswordData walks
 * ResetPassword/language/Default/Url and stores the result for getResetPasswordUrl and
 * showResetPasswrdWebview. These calls must run in that order; if they do not, the cached node is
 * null and the URL comes back empty, or as the debug fallback.
 */
package com.zenviro.trader.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.util.MyFilesHelper;

import java.io.File;

import org.w3c.dom.Node;

public class TraderCommonSettings {
	public BNode mRootBnode;
	public BNode mResetPasswordBnode;

	private String mResetPasswordUrl;

	public BNode getBnode() {
		return mRootBnode;
	}

	public void setBnode(BNode bnode) {
		this.mRootBnode = bnode;
	}

	public synchronized void prepareAsync() {
		String url = TraderSetting.getPathSetting().getTraderSettingsUrl();
		// When no settings URL is configured, no download happens and mRootBnode keeps whatever it
		// held.
		if (!MyStringHelper.isNullOrEmpty(url)) {
			this.downloadSettingFile(url);
		}
	}

	public void prepareAllBNodes() {
		if (mRootBnode != null) {
			mResetPasswordBnode = mRootBnode
					.getFirstChildBNode("ResetPassword");
		}
	}

	public String updateResetPasswordData() {
		synchronized (this) {
			// Starts empty, so a missing level anywhere on the path yields "" rather than null.
			String resetPasswordUrl = "";
			BNode dataBNode = this.mResetPasswordBnode;

			String language = TraderApplication.getTrader()
					.getLanguageString();

			String acceptPath = TraderSetting.getPathSetting()
					.getAcceptPath();

			try {
				if (dataBNode != null) {
					// The string from getLanguageString is used directly as the child element
					// name.
					BNode languageNode = dataBNode.getFirstChildBNode(language);
					BNode defaultBNode = null;
					if (languageNode != null) {
						defaultBNode = languageNode.getFirstChildBNode("Default");
					}
					BNode urlBNode = null;
					if (defaultBNode != null) {
						urlBNode = defaultBNode.getFirstChildBNode("Url");
					}
					if (urlBNode != null) {
						Node node = urlBNode.mNode;
						resetPasswordUrl = MyDom.getString(node);
					}
				} else {
					if (TraderSetting.IS_DEBUG()) {
						resetPasswordUrl = "http://www.baidu.com/";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("ResetPW", "updateResetPasswordData (this.language = "
					+ language);
			Log.d("ResetPW", "updateResetPasswordData (this.acceptPath = "
					+ acceptPath);
			// Logs the URL stored by the previous call, because the new value is assigned only
			// below.
			Log.d("ResetPW",
					"updateResetPasswordData (this.mResetPasswordUrl = "
							+ mResetPasswordUrl);

			// Stored even when empty, which overwrites any earlier URL.
			this.mResetPasswordUrl = resetPasswordUrl;
			return resetPasswordUrl;
		}
	}

	/**
	 * Returns null until updateResetPasswordData has run once.
	 */
	public String getResetPasswordUrl() {
		synchronized (this) {
			return this.mResetPasswordUrl;
		}
	}

	private void downloadSettingFile(String url) {
		try {
			Context mContext = TraderApplication.getTrader().mAppContext;
			String p = mContext.getCacheDir().getPath();
			File f = MyFilesHelper.downFile(url, p, "TraderSettings.xml");
			// A null file or a file without Root leaves mRootBnode unchanged. Exceptions are
			// logged here, not rethrown.
			if (f != null) {
				Node node = MyDom.getNodeFromFile(f.getPath(), "Root");
				if (node != null) {
					this.mRootBnode = new BNode(node);
				}
			}
		} catch (Exception e) {
			Log.e("ResetPW", "downloadSettingFile", e);
		}
		Log.d("ResetPW", "downloadSettingFile (this.mBnode == null) ="
				+ (this.mRootBnode == null));
	}

	public void showResetPasswrdWebview(Context context) {
		Intent intent = new Intent();
		// Opens the URL last stored by updateResetPasswordData, so that method must have run
		// first.
		Uri uri = Uri.parse(this.getResetPasswordUrl());
		intent.setData(uri);
		intent.setAction(Intent.ACTION_VIEW);
		context.startActivity(intent);

	}

}
