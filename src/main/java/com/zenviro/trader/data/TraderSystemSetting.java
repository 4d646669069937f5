/*
 * Holds the client's system settings: the notification switch, language, pad UI switch and logcat
 * button visibility. It moves them between memory, SharedPreferences and the app's resource
 * configuration. getSaveSetting() loads the stored values, putSaveSetting() writes them back, and
 * doChangeConfig() applies the current language as the resources' locale. getChangeLevel()
 * compares the in-memory values with a freshly loaded copy to decide whether a change takes effect
 * at once or needs a restart. Several setters lock on this object, as do the load and save
 * methods.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.language.LanguageSettings;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.TraderFunc;

import java.util.Locale;

/**
 * System Setting of Client software.
 */
public class TraderSystemSetting {
	/**<b>棄用</b>*/
	@Deprecated
	private boolean padHPEnable = false;
	/** 通知開啟與否：true->開啟，false->關閉 */
	private boolean messageEnable = false;	
	/** 語言設定*/
	private LanguageSettings.Language language = LanguageSettings.Language.AUTO;
	/** 開啟LogCat*/
	private boolean logcatButtonVisible = false;
	/**
	 * Counts calls to tryOpenDebugMode; setDefault and resetCountForDebugMode set it back to zero.
	 */
	private int CountForDebugMode = 0;

	/**
	 * 即時生效
	 */
	static public final int IMMEDIATE_EFFECT = 1;
	/**
	 * 重啟生效
	 */
	static public final int RESTARTED_EFFECT = 2;
	/**
	 * 獲取實例
	 */
	public static TraderSystemSetting getInstance() {
		// Each call returns a new object holding default values, not a shared one. Callers load
		// the stored values with getSaveSetting.
		return new TraderSystemSetting();
	}
	
	private TraderSystemSetting() {
	}
	public void setDefault() {
		padHPEnable = false;
		messageEnable = false;
		language = LanguageSettings.Language.AUTO;
		logcatButtonVisible = false;
		CountForDebugMode = 0;
	}
	
	/** 用於判斷pad是否使用高級UI */
	@Deprecated
	public boolean isPadHPEnable() {
		return padHPEnable;
	}
	public void setPadUIEnable(boolean isPadUIEnable) {
		synchronized (this) {
			this.padHPEnable = isPadUIEnable;
		}
	}
	
	public boolean isLogcatButtonVisible() {
		return logcatButtonVisible;
	}
	public void setLogcatButtonVisible(boolean isLogcatButtonVisible) {
		this.logcatButtonVisible = isLogcatButtonVisible;
	}
	
	public boolean isMessageEnable() {
		return messageEnable;
	}

	public void setMessageEnable(boolean isMessageEnable) {
		synchronized (this) {
			this.messageEnable = isMessageEnable;
		}
	}
	
	/**
	 * The count rises on every call. Calls one to five return false. The sixth and each later call
	 * return true, show the logcat button and save all settings.
	 */
	public boolean tryOpenDebugMode() {
		boolean result = false;
		CountForDebugMode++;
		if (CountForDebugMode >= 6) {
			result = true;
			logcatButtonVisible = true;
			putSaveSetting();
		}
		return result;
	}
	
	public void resetCountForDebugMode() {
		CountForDebugMode = 0;
	}

	public void setCountForDebugMode(int countForDebugMode) {
		CountForDebugMode = countForDebugMode;
	}
	
	public TraderEnums.LanguageType getLanguageType(){
		return language.getCode();
	}
	
	public int getLanguageIndex() {
		return TraderSetting.getInstance().getAppSetting().getLanguages().getLanguageIndex(language);
	}
	
	/**
	 * 直接決定了 language；用於修改設定。請慎用
	 */
	public void setLanguageType(TraderEnums.LanguageType languageType){
		synchronized (this) {
			// Maps the enum to a Language through the app's language settings.
			this.language = TraderSetting.getInstance().getAppSetting().getLanguages().getLanguage(languageType);
		}
	}

	public LanguageSettings.Language getLanguage() {
		return language;
	}
	
	public void setLanguage(LanguageSettings.Language language){
		synchronized (this) {
			synchronized (this) {
				this.language = language;
			}
		}
	}
	
	public void setLanguage(int witch){
		LanguageSettings.Language language = 
				TraderSetting
				.getInstance()
				.getAppSetting()
				.getLanguages()
				.getLanguage(witch);
		setLanguage(language);
	}

	/**
	 * 將設定存入Shared Preference
	 */
	public void putSaveSetting() {
		synchronized (this) {
			Context context = TraderApplication.getTrader().getAppContext();
	
			SharedPreferences pref = TraderFunc.getSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			
			editor.putBoolean("bPadHPlayUI", padHPEnable);	
			editor.putBoolean("bNotification", messageEnable);
			editor.putBoolean("bLogCatVisible", logcatButtonVisible);
			// The language is stored under its LanguageType name, which getSaveSetting parses
			// back.
			editor.putString("strLaguage", getLanguageType().toString());
			// commit writes synchronously, so the values are stored by the time this method
			// returns.
			editor.commit();
		}
	}
	public void getSaveSetting() {
		synchronized (this) {
			Context context = TraderApplication.getTrader().getAppContext();
			SharedPreferences pref = TraderFunc.getSharedPreferences(context);
			// When a key is missing, pad UI defaults to true, and notifications and logcat default
			// to false. The language defaults to its current type, so a missing language key
			// leaves it unchanged.
			padHPEnable = pref.getBoolean("bPadHPlayUI", true);
			messageEnable =pref.getBoolean("bNotification", false);
			TraderEnums.LanguageType languageType = TraderEnums.parseEnumsName(pref.getString("strLaguage",getLanguageType().toString()), TraderEnums.LanguageType.class);
			setLanguageType(languageType);					
			logcatButtonVisible =pref.getBoolean("bLogCatVisible", false);
		}
	}
	
	/**
	 * 從Intent的Uri路徑中獲取語言設定並存入Shared Preference
	 */
	public void getSettingFromIntentData() {
		try {
			if (TraderSetting.getMainIntentData() != null) {
				Uri uri = TraderSetting.getMainIntentData().getData();
				if (uri != null) {
					// The leading slash is dropped and the path is split on slashes, and the
					// second segment is the language name. A path /a/b gives b; a path with one
					// segment gives an empty name, which is skipped.
					String[] array = uri.getPath().substring(1).split("/");
					String languageName = "";
					if(array.length > 1)
						languageName = array[1];
					Log.d("TraderSystemSetting", "languageName = "+languageName);
					if (!MyStringHelper.isNullOrEmpty(languageName)) { 

						// Matched without regard to case. Only a non-null result changes the
						// language, which is then written straight to the language key without
						// saving the other settings.
						TraderEnums.LanguageType languageType = MyDom.parseEnumsNameIgnoreCase(languageName, TraderEnums.LanguageType.class);
						
						if (languageType != null) {
							setLanguageType(languageType);
							Log.d("TraderSystemSetting", "LanguageType = "+languageType);
							Context context = TraderApplication.getTrader().mAppContext;
							SharedPreferences pref = TraderFunc.getSharedPreferences(context);
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("strLaguage", languageType.toString());
							editor.commit();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception is printed and swallowed, so a bad intent does not stop the caller.
			e.printStackTrace();
		}
	}

	public void changeLanguage(LanguageSettings.Language language, Context context, DisplayMetrics dm) {
		Resources resource = context.getResources();
		Configuration config = resource.getConfiguration();
		// Only the locale of the given context's resources is changed.
		config.locale = language.getLocale();
		resource.updateConfiguration(config, dm);
	}
	
	public void doChangeConfig() {
		doChangeConfig(null);
	}

	public void doChangeConfig(Context context) {
		// A null context falls back to the application context.
		if(context == null)
			context = TraderApplication.getTrader().mAppContext;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		changeLanguage(this.language, context, dm);
	}

	
	public void clearRecord() {
		setDefault();
		// Fields return to their defaults in memory only; nothing is written to preferences before
		// the app data is cleared.
		DataCleanManager.cleanApplicationData();
	}

	public boolean myEquals(Object obj) {
		if (obj instanceof TraderSystemSetting) {
			TraderSystemSetting oldsetting = (TraderSystemSetting) obj;
			// Logcat visibility is left out of this comparison.
			if (this.messageEnable == oldsetting.messageEnable
					&& this.padHPEnable == oldsetting.padHPEnable
					&& this.getLanguageType() == oldsetting.getLanguageType())
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Example: if only the notification switch differs from the stored values, the result is
	 * IMMEDIATE_EFFECT. If the language differs, the result is RESTARTED_EFFECT whatever else
	 * matches. If nothing differs, the result is 0.
	 */
	public int getChangeLevel() {
		TraderSystemSetting oldsetting = new TraderSystemSetting();
		oldsetting.getSaveSetting();
		if (this.padHPEnable == oldsetting.padHPEnable
				&& this.getLanguageType() == oldsetting.getLanguageType()) {
			if (this.messageEnable == oldsetting.messageEnable
					&& this.logcatButtonVisible == oldsetting.logcatButtonVisible)
				return 0;
			else
				return IMMEDIATE_EFFECT;
		} else {
			return RESTARTED_EFFECT;
		}
	}
	
	public Locale getSettingLocale() {
		return language.getLocale();
	}
	

}
