/*
 * Provides one eager singleton, defaultInstance, that lazily builds and caches the app's settings
 * objects. Most static accessors read or fill fields on that singleton. AppSetting is parsed from
 * the bundled raw config and then overlaid with the assets config.xml. PathSetting comes from the
 * assets PathSetting.xml plus saved values, and can be replaced by a newer one from version XML.
 * resetForServerCompanyChange clears the path, version and reset-password caches, so the next
 * getter rebuilds them.
 */
package com.zenviro.trader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.ServerCompany;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.message.AppSetting;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderCommonSettings;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.VersionMsg;
import com.zenviro.trader.util.TraderFunc;

import org.w3c.dom.Node;

public class TraderSetting {
	private static final TraderSetting defaultInstance = new TraderSetting();
	private boolean _WRITE_LOG_FILE = false;
	private boolean _DEBUG = false;
	private TraderSystemSetting mTraderSystemSetting = null;
	private PathSetting mPathSetting = null;
	private TraderVersion mTraderVersion = null;
	private TraderCommonSettings mResetPasswordSetting = null;
	private AppSetting mAppSetting = null;
	private Boolean isNewInstalled = null;
	/**
	 * Replaces mAppSetting only when parsing succeeds. On any Throwable the previous value,
	 * possibly null, stays in place and the error is logged.
	 */
	public void checkAppSettingFromXml(Node settingNode) {
		try {
			AppSetting appSetting = new AppSetting();
			appSetting.parserXml(settingNode);
			mAppSetting = appSetting;
		}  catch (Throwable tr){
			Log.e(getClass().getSimpleName(), "checkPathSettingFromVersionXml", tr);
		}
	}
	
	/**
	 * On the first call it parses the raw config, then applies the assets config.xml to the same
	 * object when that node exists. Values from assets are applied last. Later calls return the
	 * cached object.
	 */
	public AppSetting getAppSetting() {
		if(mAppSetting == null) {
			checkAppSettingFromXml(MyDom.getNodeFromResource(R.raw.config, "config"));
			Node settingNode = MyDom.getNodeFromAssets("config.xml", "config");
			if (settingNode != null) {
				mAppSetting.parserXml(settingNode);
			}
		}		
		return mAppSetting;
		
	}
	private MainIntentData mMainIntentData = null;
	
	private TraderEnums.TraderMobileStyle mMobileStyle = TraderEnums.TraderMobileStyle.Style1;

	/**
	 * The only instance; the constructor is private.
	 */
	public static TraderSetting getInstance() {
		return defaultInstance;
	}

	private TraderSetting() {

	}
	
	static public MainIntentData getMainIntentData() {
		return defaultInstance.mMainIntentData;
	}
	
	static public void setMainIntentData(MainIntentData mIntentData) {
		defaultInstance.mMainIntentData = mIntentData;
	}

	/**
	 * Built once: saved settings load first, then the launch intent data, and the result is
	 * cached.
	 */
	static public TraderSystemSetting getTraderSystemSetting() {
		if (defaultInstance.mTraderSystemSetting == null) {
			TraderSystemSetting setting = TraderSystemSetting.getInstance();
			setting.getSaveSetting();
			setting.getSettingFromIntentData();
			defaultInstance.mTraderSystemSetting = setting;
		}
		return defaultInstance.mTraderSystemSetting;
	}

	public static boolean IsDefaultStyle() {
		return getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Default;
	}

	/**
	 * The default is Style1, so IsDefaultStyle is false until setTraderMobileStyle(Default) is
	 * called.
	 */
	public static TraderEnums.TraderMobileStyle getTraderMobileStyle() {
		if (IS_DEBUG()){
		}
		return defaultInstance.mMobileStyle;
	}

	public static void setTraderMobileStyle(
			TraderEnums.TraderMobileStyle mobileStyle) {
		defaultInstance.mMobileStyle = mobileStyle;
		Log.d("TraderMobileStyle", "mMobileStyle = " + mobileStyle);
	}
	
	static public void SET_DEBUG(boolean b){defaultInstance._DEBUG=b;}
	static public boolean isWriteLogFile() { return defaultInstance._WRITE_LOG_FILE; }
	/**
	 * Returns its argument, so callers can set and test in one expression.
	 */
	static public boolean setWriteLogFile(boolean _write_log_file) { 
		Log.d(TraderSetting.class.getSimpleName(), "setWriteLogFile = " + _write_log_file);
		defaultInstance._WRITE_LOG_FILE = _write_log_file;
		return _write_log_file;
	}
	/**
	 * Enabled exactly when the server company URL is neither null nor empty.
	 */
	static public boolean IsServerCompanyEnable() {
		return !MyStringHelper.isNullOrEmpty(defaultInstance.getAppSetting().getServerCompanyUrl());
	}
	 
	static public boolean isPadUI() { return false; };
	static public boolean isPadUIEnable() { return false; };
	static public boolean isChatMessageNotifyEnable() { return false; };
	static public boolean isCounterPartyEnable() { return false; };
	
	static public boolean IS_DEBUG() { return defaultInstance._DEBUG; }
	
	static public boolean IS_NewLoginMode() { return defaultInstance.getAppSetting().isNewLoginMode(); };
	
	static public boolean IS_RecoverEnable() { return false; };	

	static public boolean Is_AutoLogoutEnable() { return true; }
	static public boolean Is_DinpayEnable() { return false; };
	/**
	 * Needs both the config flag and a non-empty registration URL on the current account.
	 */
	static public boolean IS_ShareTraderEnable() { 
		return defaultInstance.getAppSetting().isShareTraderEnable()
				&& !MyStringHelper.isNullOrEmpty(TraderApplication.getTrader().getAccount().getNewAccountRegisterUrl());
	};
	/**
	 * Tied to the debug flag, so it is on only after SET_DEBUG(true).
	 */
	static public boolean IS_QuotationServerEnable() { 
		return IS_DEBUG();
	};
	
	private boolean isLanguageConfigured = false; 
	public static boolean isLanguageConfigured() {
		return defaultInstance.isLanguageConfigured;
	}

	public static void setLanguageConfigured(boolean isLanguageConfigured) {
		defaultInstance.isLanguageConfigured = isLanguageConfigured;
	}
	
	static public boolean isShowLogoInHeaderTitle() { return defaultInstance.getAppSetting().isShowLogoInHeader(); };
	 
	
	private ServerCompany mServerCompany = null;
	/**
	 * Rebuilds from assets when the cache is null, for example after resetForServerCompanyChange.
	 */
	static public PathSetting getPathSetting() {
		if	(defaultInstance.mPathSetting == null){
			defaultInstance.checkPathSetting();
		}
		return defaultInstance.mPathSetting;
	}
	
    static public String GetPublishChannelUrl() {
    	final boolean IS_GOOGLE_PUBLISHED = defaultInstance.getAppSetting().getPublishChannel() == TraderEnums.PublishChannel.GooglePlay;
    	
		String url = IS_GOOGLE_PUBLISHED
				? getPathSetting().getUpdateForGoogle()
				: getPathSetting().getUpdateForAndroid();
		if(!MyStringHelper.isNullOrEmpty(url) && !url.toLowerCase().contains("http")){
			url = "http://" +url;
		}
		Log.e("TraderSetting", "GetPublishChannelUrl() = " +url);
		return url;
	}

	/**
	 * Saved settings are applied after the assets XML, so saved values land on top of the
	 * defaults.
	 */
	private PathSetting checkPathSetting(){
		PathSetting pathSetting = new PathSetting();
		pathSetting.parserXml(MyDom.getNodeFromAssets("PathSetting.xml", "PathSetting"));
		pathSetting.getSavedSettings();
		mPathSetting = pathSetting;
		return pathSetting;
	}
	
	/**
	 * Does nothing when user setting config is on. The parsed code is raised to at least the new
	 * version code. For a selected company the new setting always wins. Otherwise it replaces the
	 * cache only when there is none or the cached code is less than or equal to the new one:
	 * cached 5 against parsed 3 raised to 4 keeps the cached 5. Any Throwable is logged and
	 * swallowed.
	 */
	public void checkPathSettingFromVersionXml(Node pathSettingNode, VersionMsg newVersionMsg, ServerCompany.Company selectCompany) {
		try {
			if (!getAppSetting().isUserSettingConfig()) {
				PathSetting pathSetting = new PathSetting();
				pathSetting.parserXml(pathSettingNode);
				Log.w("TraderSetting", "checkPathSettingFromVersionXml PathSetting version code=" + pathSetting.getCode());
				
				if (pathSetting.getCode() < newVersionMsg.versionCode){
					pathSetting.setCode(newVersionMsg.versionCode);
					Log.w("TraderSetting", "checkPathSettingFromVersionXml get a old pathSetting Code, newVersionMsg.versionCode = " + newVersionMsg.versionCode);
				}
				if (selectCompany != null){
					pathSetting.getSavedSettings();
					mPathSetting = pathSetting;
					Log.i("TraderSetting", "set pathSettings for selectCompany :" + selectCompany.getName() + ", pathSetting.versionCOde" + pathSetting.getCode());
				}
				else if (mPathSetting == null || mPathSetting.getCode() <= pathSetting.getCode()){
					pathSetting.getSavedSettings();
					mPathSetting = pathSetting;
				}
				else{
					Log.w("TraderSetting", "checkPathSettingFromVersionXml get a old path version ");
				}
			}
		}  catch (Throwable tr){
			Log.e("TraderSetting", "checkPathSettingFromVersionXml", tr);
		}
	}
	
	public TraderVersion getTraderVersion() { 
		if (mTraderVersion == null){
			Context context = TraderApplication.getTrader().mAppContext;
			mTraderVersion = new TraderVersion(context);
		}
		return mTraderVersion; 
	}

	public TraderCommonSettings getResetPasswordSetting() { 
		return mResetPasswordSetting; 
	}
	public void setResetPasswordSetting(TraderCommonSettings settings) { 
		mResetPasswordSetting = settings; 
	}
	
	/**
	 * Compares the stored "OldVersion" (default -1) with the package versionCode, then stores the
	 * current code. A first run gives -1 < code, so true; a restart on the same version gives
	 * false. The answer is cached per process, so only the first call writes. Any Throwable makes
	 * the result true.
	 */
	public Boolean getIsNewInstalled() {
		try {
			if (isNewInstalled == null) {
				Context context = TraderApplication.getTrader().getAppContext();
				SharedPreferences sh = TraderFunc.getSharedPreferences(context);
				int oldVersionCode = sh.getInt("OldVersion", -1);
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				int versionCode = packageInfo.versionCode;
				isNewInstalled = oldVersionCode < versionCode;
				SharedPreferences.Editor e = sh.edit();
				e.putInt("OldVersion", versionCode);
				e.commit();
			}
		} catch (Throwable tr) {
			isNewInstalled = true;
			Log.e("TraderSetting", "checkPathSettingFromVersionXml", tr);
		}
		return isNewInstalled;
	}
	
	/**
	 * Copies action, data and scheme from the intent when constructed; later changes to that
	 * intent are not reflected.
	 */
	static public class MainIntentData {
		
		private String action;
		private Uri data;
		private String scheme;
		
		public MainIntentData(Intent intent) {
			this.action = intent.getAction();
			this.data = intent.getData(); 
			this.scheme = intent.getScheme();
		}
		
		public String getAction() {
			return action;
		}

		public Uri getData() {
			return data;
		}
		
		public String getScheme() {
			return scheme;
		}
		

		
	}
	
	
	/**
	 * Returns null until checkServerCommany has created the instance.
	 */
	public ServerCompany getServerCompany() {
		return mServerCompany;
	}
	
	/**
	 * Clears only the version, path and reset-password caches; mServerCompany is kept.
	 * Reset-password stays null until set again, while the other two rebuild on their next getter.
	 */
	public void resetForServerCompanyChange() {
		mTraderVersion = null;
		mPathSetting = null;
		mResetPasswordSetting = null;
	}
	
	/**
	 * Clears the same three caches as resetForServerCompanyChange.
	 */
	public void resetForServerCompanyChangeFailed() {
		mTraderVersion = null;
		mPathSetting = null;
		mResetPasswordSetting = null;
	}
	
	/**
	 * Creates and initializes the ServerCompany with the application context on first use, then
	 * returns the cached instance.
	 */
	static public ServerCompany checkServerCommany(){
		if (defaultInstance.mServerCompany == null) {
			ServerCompany serverCompany = new ServerCompany();
			serverCompany.init(TraderApplication.getTrader().getAppContext());		
			defaultInstance.mServerCompany = serverCompany;
		}
		return defaultInstance.mServerCompany;
	}
	
}
