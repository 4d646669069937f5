/*
 * Checks whether a newer build of the app is available and offers it to the user. The constructor
 * records the installed version code and name. prepare() downloads version.xml into the cache
 * directory and parses it into mNewVersionMsg. newVersionExst() compares the parsed code with the
 * installed one. callUpdate() and getCurVersionMessage() rely on that comparison, so prepare()
 * must run first; until it succeeds, both behave as if no update exists. mNewVersionMsg and
 * isPrepared are shared between prepare() and the readers, and the instance lock guards them.
 */
package com.zenviro.trader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.ServerCompany;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.VersionMsg;
import com.zenviro.trader.util.MyFilesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TraderVersion {
	
	/**
	 * File name used both as the suffix of the remote URL and as the name of the local cache file.
	 */
	private final String VersionPath = "version.xml";
	private final String UPDATE_SERVERAPK = "Trader.apk";
	/**
	 * Stays -1 if the package lookup fails, which makes any positive server code count as newer.
	 */
	private int verCode = -1;
	private String verName = "";
	/**
	 * Filled from version.xml; a versionCode of zero or less means no usable version was read.
	 */
	private VersionMsg mNewVersionMsg = new VersionMsg();
	
	private Context mAppContext = null;
	private ProgressDialog mProgressDialog = null;
	private boolean isPrepared = false;
	/**
	 * Set to true after callUpdate shows its dialog; nothing in this class resets it.
	 */
	private boolean hasShowCheck = false;

	private ServerCompany.Company mCompany = null;

	Handler handler = null;

	public VersionMsg getNewVersionMsg() {
		return mNewVersionMsg;
	}

	public void setNewVersionMsg(VersionMsg newVersionMsg) {
		mNewVersionMsg = newVersionMsg;
	}

	public boolean isHasShowCheck() {
		return hasShowCheck;
	}

	public void setHasShowCheck(boolean hasShowCheck) {
		this.hasShowCheck = hasShowCheck;
	}

	public TraderVersion(Context c) {
		mAppContext = c;
		try {
			verCode = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionCode;
			verName = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
			// The name is normalised to start with V, so 2.1 becomes V2.1, while v2.1 and V2.1 are
			// kept as they are.
			if (! MyStringHelper.isNullOrEmpty(verName))
			{
				if (! verName.startsWith("V") && ! verName.startsWith("v"))
				{
					verName = "V"+verName;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On failure verCode stays -1 and verName stays empty; the error is only logged.
			Log.e("TraderVersion", e.getMessage());
		}
	}
	
	public int getVerCode()
	{
		return verCode;
	}
	
	public String getVerName()
	{
		return verName;
	}
	
	/**
	 * Returns at once after a successful run, but after a failed read each call downloads and
	 * parses again.
	 */
	public synchronized void prepare() {
		synchronized (this) {
			if (isPrepared)
			{
				return;
			}
		}

		// A selected company overrides the default update path used by getVersionUrl.
		if (TraderSetting.IsServerCompanyEnable() && TraderSetting.getInstance().getServerCompany().IsCompanySelected())
		{
			mCompany = TraderSetting.getInstance().getServerCompany().getSlectCompany();
		}
		
		// The download runs on the calling thread; any failure is swallowed inside readXmlFile.
		readXmlFile(getVersionUrl());

		// Google Play builds treat the installed version as the latest one
		if (TraderSetting.getInstance().getAppSetting().getPublishChannel() == TraderEnums.PublishChannel.GooglePlay)
		{
			// The server code is replaced by the installed one, so with installed code 12
			// newVersionExst compares 12 with 12 and returns false. prepare still counts as
			// successful because 12 is positive.
			mNewVersionMsg.versionCode = verCode;
			mNewVersionMsg.versionName = verName;
			Log.w("TraderVersion", "PublishChannel is GooglePlay");
		}
		
		synchronized (this) {
			// Success depends only on a positive version code, so a download or parse error leaves
			// isPrepared false.
			if (mNewVersionMsg.versionCode > 0)
			{
				isPrepared = true;
			}
			else
			{
				isPrepared = false;
			}
		}
	}
	
	public boolean isPrepared()
	{
		return isPrepared;
	}
	
	private String getVersionUrl()
	{
		String url ;
		// The base path is joined to version.xml with no separator added, so any slash must come
		// from the base path.
		if (mCompany != null  && !MyStringHelper.isNullOrEmpty(mCompany.getSettingUrl()))
		{
			url = mCompany.getSettingUrl() + VersionPath;
		}
		else {
			PathSetting settings = TraderSetting.getPathSetting();
			url = settings.getUpdatePath() + VersionPath;
		}
		
		Log.w("TraderVersion", "getVersionUrl() = " + url);
		return url;
	}

	private void readStream(InputStream is) {
		NodeList nl = MyDom.getNodeListFromIputStream(is);

		NodeList versionNl = null;

		Node n = null;
		
		// Get tags list
		int idx = 0;
		// Top-level nodes are scanned until the first version element. Package nodes met before it
		// are parsed directly, and nodes after it are ignored.
		while (null != nl && idx < nl.getLength()) {
			n = nl.item(idx++);
			if (n.getNodeName().equals("version")) {
				versionNl = n.getChildNodes();
				break;
			} else if (n.getNodeName().equals("package")) {
				// 包版本
				synchronized (this) {
					mNewVersionMsg.parserXml(n);
				}
			}
		}

		// Within version, a package child updates the version message, and a PathSetting child is
		// passed to TraderSetting together with the message and the selected company; other
		// children are skipped.
		for (int i = 0; null != versionNl && i < versionNl.getLength(); i++) {
			Node item = versionNl.item(i);
			if(item != null){
				if (item.getNodeName().equals("package")) {
					// 包版本
					synchronized (this) {
						mNewVersionMsg.parserXml(item);
					}
				} else if (item.getNodeName().equals("PathSetting")) {
					TraderSetting.getInstance().checkPathSettingFromVersionXml(item,mNewVersionMsg,mCompany);
				}				
			}

		}
	}
	
	
	
	private void readXmlFile(String path) {
		try {
			
			String cachePath = mAppContext.getCacheDir().getPath();
			
			// The file is saved in the app cache directory under the same name as the remote file.
			File file = MyFilesHelper.downFile(path, cachePath, VersionPath);

			FileInputStream fstream = new FileInputStream(file.getPath());

			try {
				readStream(fstream);
			} finally {
				// Close the input stream
				fstream.close();
			}

		} catch (Exception e) {
			// Any failure, from download to parsing, is only logged; prepare then judges success
			// from whatever version code was read.
			Log.e("TraderVersion","readXmlFile", e);
		}
	}

	public void callUpdate(final Context context) {
		// Does nothing unless prepare succeeded and the server code is higher; the negative button
		// just closes the dialog.
		if (newVersionExst()) {
			// 有新版本
			Dialog dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.str_update_soft)
					.setMessage(getUpdateShowMessage(context))
					.setPositiveButton(R.string.str_update,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									doWebDown(context);
								}
								
							})
					.setNegativeButton(R.string.str_not_update,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.create();// 创建
			dialog.show();
			
			setHasShowCheck(true);
		}
	}

	public void doWebDown (Context context)
	{
		Intent i = new Intent();
		
		String downUrl = "";
		// A user-configured setup downloads Trader.apk from the path setting's update path;
		// otherwise the download path read from version.xml is used.
		if (TraderSetting.getInstance().getAppSetting().isUserSettingConfig())
		{
			PathSetting s = TraderSetting.getPathSetting();
			downUrl = s.getUpdatePath() + UPDATE_SERVERAPK;
		}
		else
		{
			downUrl = mNewVersionMsg.downPath;
		}
		
		i.setData(Uri.parse(downUrl));
		i.setAction(Intent.ACTION_VIEW);
		// The URL is handed to whichever app handles ACTION_VIEW instead of being downloaded here.
		context.startActivity(i);

	}
	
	public synchronized boolean newVersionExst()
	{
		//Not Ready
		if (! isPrepared)
		{
			return false;
		}
		
		synchronized (this) {
			// Installed code 12 with server code 15 gives true; 12 against 12 or 10 gives false.
			if (isPrepared && mNewVersionMsg.versionCode > verCode)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public String getCurVersionMessage(Context context)
	{
		StringBuffer showMessage = new StringBuffer();
		showMessage.append(context.getString(R.string.str_cur_version));
		showMessage.append(verName).append("\n");
		showMessage.append("Code:").append(verCode).append("\n");
				
		if (newVersionExst())
		{
			showMessage.append(context.getString(R.string.str_find_ersion));
			showMessage.append(mNewVersionMsg.versionName).append(" Code:");
			showMessage.append(mNewVersionMsg.versionCode).append("\n");
		}
		else if (mNewVersionMsg.versionCode <= 0)
		{
			// Reached only when no update exists and no positive code was read, meaning the check
			// itself failed.
			showMessage.append(context.getString(R.string.str_getupdateuersionfailed));
		}
		return showMessage.toString();
	}
	
	private String getUpdateShowMessage(Context context) {
		StringBuffer showMessage = new StringBuffer();
		showMessage.append(context.getString(R.string.str_find_ersion));
		showMessage.append(mNewVersionMsg.versionName).append("\n");
		showMessage.append(mNewVersionMsg.getLocaleText(context)).append("\n");
		showMessage.append(mAppContext.getString(R.string.str_update_or_not));

		return showMessage.toString();
	}
	
}
