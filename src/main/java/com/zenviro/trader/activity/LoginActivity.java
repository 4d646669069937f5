/*
 * Runs the login screen. onCreate picks a layout and a ViewHolder from the configured company
 * code. onStart loads settings through initData and then has the holder build its widgets. doLogin
 * starts a LoginTask, and the mLoginTaskListener callbacks drive onLoginBegin, onLoginSuccess,
 * onLoginAuthFailure or the version-update dialog. Worker threads report back through mHandle,
 * which handles the update-check results and the two-minute login time-out, matched to an attempt
 * by mLoginTime. The holders read and write the activity's fields directly, so initData has to run
 * before InitWidget. A server-company dialog runs a SampleTask and, on success, reloads settings
 * and rebuilds the widgets.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.TraderVersion;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.AppControl;
import com.zenviro.trader.data.ServerCompany;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.language.LanguageSettings;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderCommonSettings;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionAuthenticationException;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDialogHelper;
import com.zenviro.trader.widget.MyToast;

public class LoginActivity extends BaseFragmentActivity {

	/**
	 * Message codes handled by onHandleMsg; for MSG_LOGIN_TIME_OUT, arg1 carries the login attempt
	 * number that the time-out belongs to.
	 */
	public static final int	MSG_LOGIN_TIME_OUT	= 100;
	public static final int	MSG_CHECK			= 101;
	public static final int MSG_HAS_UPDATE 		= 102;
	public static final int MSG_ChECKUPDATEfAILED = 103;
	
	private static final String			TAG	= "LoginActivity";
	private SharedPreferences			sharedPreferences;
	private ViewHolder					mLoginViewHolder;

	private TraderSystemSetting			mSystemSetting;
	private PathSetting					mPathSetting;
	private TraderCommonSettings		mResetPasswordSetting;
	private LanguageSettings.Languages	mLanguages;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so the
	 * time-out and update-check threads use it to get their results back onto the UI thread.
	 */
	public final Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onHandleMsg(msg);
		}
	};

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public TraderSystemSetting getSystemSetting() {
		return mSystemSetting;
	}

	public PathSetting getPathSetting() {
		return mPathSetting;
	}

	public TraderCommonSettings getResetPasswordSetting() {
		return mResetPasswordSetting;
	}

	public LanguageSettings.Languages getLanguages() {
		return mLanguages;
	}

	/**
	 * Captured from the holder in doLogin; LoginViewHolder.onLoginSuccess reads them back to store
	 * remembered credentials.
	 */
	private String	mUsername;
	private String	mPassword;

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String mUsername) {
		this.mUsername = mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setmassword(String mPassword) {
		this.mPassword = mPassword;
	}

	/**
	 * Dispatches the handler messages; all branches run on the UI thread.
	 */
	private void onHandleMsg(Message msg) {
		if (msg.what == MSG_LOGIN_TIME_OUT) {
			// A time-out counts only for the latest attempt, and only while its task is still
			// running. Example: attempt 1 started, then attempt 2 started (mLoginTime is 2); the
			// time-out message for attempt 1 has arg1 1, so it is dropped.
			if (msg.arg1 == mLoginTime && mLoginTask != null && mLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
				// Cancelling the task also leads to LoginTask.onCancelled and so to onLoginCancel;
				// clearing mLoginTask stops onStop and the back key from cancelling it again.
				mLoginTask.cancel(true);
				TraderApplication.getTrader().doStopConnect();
				mLoginTask = null;
				Log.w("MY_BUG", "login time out ");

				TaskFeedback.getInstance(1, this).failed(
						getString(R.string.login_status_network_or_connection_error));
				enableLogin();
			}
		} else if(msg.what == MSG_CHECK){
			checkUpdate();
		} else if(msg.what == MSG_HAS_UPDATE){
			doUpdate();
		} else if(msg.what == MSG_ChECKUPDATEfAILED){
			onCheckUpdateFail();
		}
	}
	
	/**
	 * Runs after the update thread reports a newer version. Nothing happens when the holder
	 * reports itself disabled or when the version object says its check was already shown.
	 */
	private void doUpdate() {
		if (mLoginViewHolder.enable()) {

			TraderVersion version = TraderSetting.getInstance().getTraderVersion();
			if (version.isHasShowCheck()) {
				return;
			}

			if (version.newVersionExst()) {
				version.callUpdate(LoginActivity.this);
			}
		}
	}
	private void onCheckUpdateFail() {
		Toast.makeText(this, R.string.str_getupdateuersionfailed, Toast.LENGTH_LONG).show();
	}

    /**
     * The version check runs on its own thread and reports through mHandle. It sends
     * MSG_ChECKUPDATEfAILED when prepare leaves it unprepared, MSG_HAS_UPDATE when a newer version
     * exists, and nothing when the version is current. Exceptions are only logged.
     */
    private void checkUpdate() {
		new Thread() {
			public void run() {
				try {
					
					TraderVersion v = TraderSetting.getInstance().getTraderVersion(); 
					
					v.prepare();
					if (!v.isPrepared()) {
						Message message = mHandle.obtainMessage(MSG_ChECKUPDATEfAILED);
						mHandle.sendMessage(message);
					} else if (v.newVersionExst()) {
						Message message = mHandle.obtainMessage(MSG_HAS_UPDATE);
						mHandle.sendMessage(message);
					}
				} catch (Exception e) {
					Log.e(TAG, "checkUpdate", e);
				}
			}
		}.start();
	}

	/**
	 * requestWindowFeature must come before setContentView. The layout must be set before the
	 * holder is built, because the holder's constructor looks up R.id.main. The company code is
	 * compared without regard to case; a null or unmatched code falls back to the style1 layout
	 * with the base LoginViewHolder.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		TraderSetting.setTraderMobileStyle(TraderEnums.TraderMobileStyle.Style1);
		MyTheme.checkAndResetData();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		_companyCode = TraderSetting.getInstance().getAppSetting().getCompanyCode();
		if (_companyCode != null && _companyCode.equalsIgnoreCase("code_kfd")) {
			setContentView(R.layout.activity_login_2091);
			mLoginViewHolder = new LoginViewHolder_kfd(this);
		} else if (_companyCode != null && _companyCode.equalsIgnoreCase("code_geg")) {
			setContentView(R.layout.activity_login_geg);
			mLoginViewHolder = new LoginViewHolder_geg(this);
		}  else if (_companyCode != null && _companyCode.equalsIgnoreCase("code_mic")) {
			setContentView(R.layout.activity_login_style1);
			mLoginViewHolder = new LoginViewHolder_MIC(this);
		} else {
			setContentView(R.layout.activity_login_style1);
			mLoginViewHolder = new LoginViewHolder(this);
		}
	}

	/**
	 * In the base holder these toggle only the two edit fields; the sign-in button stays
	 * clickable, and doLogin itself refuses a second run while a task is running.
	 */
	public void enableLogin() {
		mLoginViewHolder.setLoginEnable(true);
	}

	public void disableLogin() {
		mLoginViewHolder.setLoginEnable(false);
	}

	/**
	 * Loads the settings objects the holder reads. On any Throwable it prints the trace and
	 * finishes the activity; fields assigned before the failure keep their new values.
	 */
	private void initData() {
		try {
			mSystemSetting = TraderSetting.getTraderSystemSetting();
			mPathSetting = TraderSetting.getPathSetting();
			mResetPasswordSetting = TraderSetting.getInstance().getResetPasswordSetting();
			if (mResetPasswordSetting != null) {
				// Refreshes the reset-password data before InitWidget reads its URL to decide
				// whether the link is shown.
				mResetPasswordSetting.updateResetPasswordData();
			}
			mLanguages = TraderSetting.getInstance().getAppSetting().getLanguages();

			sharedPreferences = TraderFunc.getSharedPreferences(this);
		} catch (Throwable e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Dereferences mResetPasswordSetting without a null check; the link is visible only when that
	 * setting exists and has a URL. With an empty URL it only logs.
	 */
	public void onResetPasswordClick() {

		if (!MyStringHelper.isNullOrEmpty(mResetPasswordSetting.getResetPasswordUrl())) {
			mResetPasswordSetting.showResetPasswrdWebview(this);

		} else {
			Log.d("ResetPW", "updateResetPasswordData mResetPasswordSetting.mResetPasswordUrl = "
					+ mResetPasswordSetting.getResetPasswordUrl());
		}
	}

	public void onNoticeTextClick() {
		String noticeMessage = TraderFunc.getResString(R.string.Statements);
		MyDialogHelper.showDialog(LoginActivity.this, noticeMessage);
	}

	/**
	 * Opens the demo or live sign-up address with ACTION_VIEW. An empty or null address does
	 * nothing.
	 */
	public void onApproveAccountTextClick(boolean isDemo) {
		String approveDemoAccount;
		if (isDemo) {
			approveDemoAccount = mPathSetting.getApproveDemoAccount();
		} else {
			approveDemoAccount = mPathSetting.getApproveLiveAccount();
		}
		if (!MyStringHelper.isNullOrEmpty(approveDemoAccount)) {
			Intent intent = new Intent();
			intent.setData(Uri.parse(approveDemoAccount));
			intent.setAction("android.intent.action.VIEW");
			this.startActivity(intent);
		}
	}

	/**
	 * Runs every time the screen becomes visible again, so settings reload and InitWidget re-binds
	 * views, re-attaches listeners and schedules another update check each time.
	 */
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();

		TraderSetting.setTraderMobileStyle(TraderEnums.TraderMobileStyle.Style1);
		initData();
		
		mLoginViewHolder.InitWidget();
		mLoginViewHolder.updateServerSetingViews();
		enableLogin();
	}

	/**
	 * Re-applies the saved language and reloads every label, in case the language changed while
	 * the screen was hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		mLoginViewHolder.updateLanguage();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestory");
	}

	/**
	 * Leaving the screen aborts a login in progress; cancellation then flows through onCancelled
	 * to onLoginCancel.
	 */
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		if (mLoginTask != null && !mLoginTask.isCancelled()) {
			mLoginTask.cancel(true);
		}
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	/**
	 * A configuration change can reset the locale, so the saved language is applied again and the
	 * labels are reloaded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mLoginViewHolder.updateLanguage();
	}
	
	/**
	 * A default account that needs no activation goes to the trading tabs, reusing an instance
	 * already on top; any other account goes to the settings tabs first.
	 */
	private void startTraderConsole() {
		if (TraderApplication.getTrader().mTraderData.getCustomer().isDefAccount() && !TraderApplication.getTrader().mTraderData.getCustomer().needActiveCustomer()) {
			Intent intent = new Intent(this, TabTraderPhoneActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);		
		} else {
			Intent intent = new Intent(this, TabSettingActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Starts a login unless one is running. Empty user name or password returns silently. In
	 * user-defined mode, an empty URL shows a toast instead. The listener must be set before
	 * execute so that onPreExecute triggers onLoginBegin; LoginTask reads the "username" and
	 * "password" keys.
	 */
	public void doLogin() {
		mUsername = mLoginViewHolder.getLoginName();
		mPassword = mLoginViewHolder.getPW();
		if (mLoginTask == null || mLoginTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
				return;
			}

			if (mPathSetting.isUserDefined()) {
				if (!mPathSetting.getUrl().isNotEmpty()) {
					Toast toast = MyToast.makeTextWithIcon(this, R.string.connect_user_define_error, Toast.LENGTH_LONG);
					toast.show();
					return;
				}
			}
			mLoginTask = new LoginTask();
			mLoginTask.setListener(mLoginTaskListener);

			
			TaskParams params = new TaskParams();
			params.put("username", mUsername);
			params.put("password", mPassword);
			mLoginTask.execute(params);
			
		}
	}

	/**
	 * mLoginTime counts attempts; onLoginBegin increments it so a time-out message can be matched
	 * to its own attempt. _companyCode is set once in onCreate.
	 */
	private LoginTask	mLoginTask		= null;
	private int			mLoginTime		= 0;
	private String      _companyCode    = "";

	/**
	 * Called from LoginTask's background thread before login. It reads a fresh PathSetting, whose
	 * local variable shadows the field. A null URL leaves the trader's server URL as it was.
	 */
	private void checkServer() {
		PathSetting mPathSetting = TraderSetting.getPathSetting();
		PathSetting.MyUrl url = mPathSetting.getUrl();
		if (url != null) {
			TraderApplication.getTrader().setServerUrl(url);
		}

	}

	/**
	 * Runs on the UI thread before the task's background work. It resets the app state to 0,
	 * numbers this attempt, arms the time-out, disables the inputs and shows the progress
	 * feedback.
	 */
	private void onLoginBegin() {
		if (AppControl.getAppState() != 0) {
			AppControl.setAppState(0);
		}
		
		mLoginTime++;
		final int timeArg1 = mLoginTime;
		// Reports a time-out for this login attempt after two minutes; ignored if a newer attempt has started.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// 120 * 1000 ms is two minutes. The thread is not stopped when the login
					// finishes early; onHandleMsg discards its message unless the same attempt is
					// still running.
					Thread.sleep(120 * 1000);
					Message msg = mHandle.obtainMessage(MSG_LOGIN_TIME_OUT);
					msg.arg1 = timeArg1;
					mHandle.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		disableLogin();
		TaskFeedback.getInstance(1, this).start(getString(R.string.login_status_logging_in));
	}

	/**
	 * Credentials and path settings are saved before leaving the screen. When SMS verification is
	 * required, navigation waits for the dialog result; a failed verification re-enables the
	 * inputs and keeps the user here.
	 */
	private void onLoginSuccess() {
		TaskFeedback.getInstance(1, this).success("");
		mLoginViewHolder.onLoginSuccess();
		mPathSetting.saveToPreference();
		if (isNeedSMSVerify()) {
			VerificationFragment.ShowVerificationDialog(LoginActivity.this, new VerificationFragment.IOnFinishCallBack() {
				@Override
				public void onFinish(boolean isSuccess) {
					if (isSuccess) {
						// The on-login flag is cleared only when the first-login setting is off.
						if(!TraderApplication.getTrader().getSettings().getFirstLoginSetting()) {
							TraderApplication.getTrader().setOnLoginFlag(false);
						}
						startTraderConsole();	
						
					   LoginActivity.this.finish();
							
					} else {
						enableLogin();
					}
				}
			});
		} else {
			startTraderConsole();
			
			LoginActivity.this.finish();
		}
	}
	

	/**
	 * Shared cancel path for time-out, onStop and back-key cancellations. It cancels only a task
	 * not already cancelled, then clears the feedback and re-enables the inputs.
	 */
	private void onLoginCancel() {
		if (mLoginTask != null && !mLoginTask.isCancelled()) {
			mLoginTask.cancel(true);
		}
		TaskFeedback.getInstance(1, this).cancel();

		enableLogin();
	}

	/**
	 * Authentication errors get a modal dialog with the task's message after the progress feedback
	 * is dismissed. Any other failure is shown through the feedback's failed state.
	 */
	private void onLoginAuthFailure(TaskResult tresult, String msg) {
		if (tresult == TaskResult.AUTH_ERROR) {
			TaskFeedback.getInstance(1, this).cancel();
			MyDialogHelper.showDialog(LoginActivity.this, msg);
		} else {
			TaskFeedback.getInstance(1, this).failed(msg);
		}
		enableLogin();
	}

	/**
	 * Used when the server rejects the app version. The single button opens the publish-channel
	 * address in a viewer app.
	 */
	private void onFocusUpdate(final String url, String msg) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setData(Uri.parse(url));
				intent.setAction("android.intent.action.VIEW");
				LoginActivity.this.startActivity(intent);
			}
		};

		localBuilder.setMessage(msg);
		localBuilder.setPositiveButton(R.string.str_update, l);

		AlertDialog dialog = localBuilder.create();
		dialog.show();
	}

	/**
	 * Returns false when there is no account yet.
	 */
	private boolean isNeedSMSVerify() {
		return TraderApplication.getTrader().getAccount() != null ? TraderApplication.getTrader().getAccount().isNeedSMSVerify() : false;
	}

	public String[] getLanguageStringArray() {
		return mLanguages.getLanguageStringArray();
	}

	/**
	 * Maps the current language to its position in the language list and returns the label at that
	 * position; the index must fall within the string array.
	 */
	public String getSelectLanguageString() {
		LanguageSettings.Language language = mSystemSetting.getLanguage();
		int index = mLanguages.getLanguageIndex(language);
		return getLanguageStringArray()[index];
	}

	/**
	 * Each tap moves to the next company and wraps around. Example: 3 companies with index 2
	 * selected gives (2+1)%3 = 0. With fewer than two entries, a tap does nothing.
	 */
	public void onCompanySelectChange() {
		if (mPathSetting.getCompanyTextList().size() >= 2) {
			int selectedCompanyIndex = mPathSetting.getSelectedCompanyIndex();
			selectedCompanyIndex = (selectedCompanyIndex + 1) % mPathSetting.getCompanyTextList().size();
			mPathSetting.setCompany(selectedCompanyIndex);
			mLoginViewHolder.updateServerSetingViews();
		}
	}

	/**
	 * Same cycling as for companies, applied to the server list, followed by a view refresh.
	 */
	public void onServerSelectChange() {

		if (mPathSetting.getServerTextList().size() >= 2) {
			int serverSelected = mPathSetting.getSelectedServerIndex();
			serverSelected = (serverSelected + 1) % mPathSetting.getServerTextList().size();
			mPathSetting.setSelectedServerIndex(serverSelected);
			mLoginViewHolder.updateServerSetingViews();
		}
	}

	/**
	 * The selected connection index is stored on the current server object, so each server keeps
	 * its own choice.
	 */
	public void onConnectSelectChange() {
		if (mPathSetting.getUrlTextList().size() >= 2) {
			int connectSelected = mPathSetting.getServer().getSelected();
			connectSelected = (connectSelected + 1) % mPathSetting.getUrlTextList().size();
			mPathSetting.getServer().setSelected(connectSelected);
			mLoginViewHolder.updateServerSetingViews();
		}
	}

	/**
	 * Cycles to the next language, saves it, applies it to the resources, then refreshes the
	 * reset-password link and the labels. Example: with 2 languages and index 1 selected, (1+1)%2
	 * = 0. Does nothing while mSystemSetting is null.
	 */
	public void onLanguageChange() {
		if (mSystemSetting != null) {
			

			Log.d("onLanguageChange", "1 ");
			LanguageSettings.Language language = mSystemSetting.getLanguage();
			int selectedLanguageIndex = mLanguages.getLanguageIndex(language);

			Log.d("onLanguageChange", "selectedLanguageIndex " + selectedLanguageIndex);
			selectedLanguageIndex = (selectedLanguageIndex + 1) % mLanguages.getItems().size();
			Log.d("onLanguageChange", "selectedLanguageIndex " + selectedLanguageIndex);
			mSystemSetting.setLanguage(selectedLanguageIndex);

			mSystemSetting.putSaveSetting();
			mSystemSetting.changeLanguage(mSystemSetting.getLanguage(), this, getResources().getDisplayMetrics());
			mLoginViewHolder.updateResetPasswordView();
			mLoginViewHolder.updateLanguage();
			Log.d("onLanguageChange", "updateLanguage()");
		}
	}

	/**
	 * Back during a running login cancels it and then still passes the key on to super. Otherwise
	 * the application's back handler gets the key first, and a true result consumes it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLoginTask != null && mLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
				mLoginTask.cancel(true);
				Log.w("MY_BUG", "CANCEL AsyncTask!");
			} else {
				if(TraderApplication.getTrader().onKeyBackDown(this, keyCode, event)){
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true only when the path setting accepts the text and the resulting URL is non-empty.
	 * Example: " a\b " trims to "a\b" and is stored as "b".
	 */
	public boolean setUserUrl(String url) {
		String retUrl = url.trim();
		// Keep only the part after the first backslash.
		if (retUrl.contains("\\")) {
			retUrl = retUrl.substring(retUrl.indexOf("\\") + "\\".length());
		}

		boolean ret = mPathSetting.setUsrDefinedUrl(retUrl);
		if (ret && mPathSetting.getUrl().isNotEmpty()) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Contract each login layout variant implements. The activity calls InitWidget from onStart,
	 * updateLanguage from onResume, and enable and setLoginEnable around login. The constructor
	 * does not keep the activity.
	 */
	public static abstract class ViewHolder {

		public ViewHolder(LoginActivity activity) {
		}

		public abstract void InitWidget();

		/**
		 * Default does nothing; LoginViewHolder overrides it to redraw its views.
		 */
		public void UpdateWidgetView() {
		}

		public abstract boolean enable();

		public abstract void setLoginEnable(boolean enb);

		public abstract String getLoginName();

		public abstract String getPW();

		public abstract void updateLanguage();

		public abstract void updateServerSetingViews();

		public abstract void onLoginSuccess();

		public abstract void updateResetPasswordView();
	}

	/**
	 * Default holder. The constructor only finds the root view; the child views are looked up in
	 * InitWidget, which re-runs on every onStart and so rebinds the fields each time.
	 */
	public static class LoginViewHolder extends ViewHolder {

		public LoginActivity	_activity;
		public View             _mainView;
		public EditText		mUsernameEdit;
		public EditText		mPasswordEdit;
		public CheckBox		mRemNameBox, mRemPassBox;
		public Button			mSigninButton;
		public Button			mCompanyButton;
		public Button			mServerButton;
		public Button			mConnectButton;
		public Button			mLanguageButton;
		public Button			mServerCompanySetting;
		public Button          mClearButton;
		public TextView		mLanguageText;
		public TextView			mCompanyText;
		public TextView		mNoticeText;
		public TextView 		mResetPasswordText;
		public EditText		mServerEdit;
		public TextView			mApproveDemoAccount;
		public TextView			mApproveLiveAccount;
		public View			mConnectLayout;
		public View             mUserDefinedLyaout;
		public View             mCompanyLayout;
		public TextView        mTitleText;
		public LoginViewHolder(LoginActivity activity) {
			super(activity);
			_activity = activity;
			_mainView = _activity.findViewById(R.id.main);
		}

		@Override
		public void InitWidget() {

			mTitleText = (TextView) _mainView.findViewById(R.id.text_title);
			mTitleText.setText(TraderApplication.getTrader().getMobileApi().getAppName(_activity));
			
			View btnHeadBack = _mainView.findViewById(R.id.button_headback);
			btnHeadBack.setVisibility(View.INVISIBLE);
			
			MyTheme.setLoginBg(_mainView);
			View layout_login = _mainView.findViewById(R.id.layout_login);			
			ViewHelper.setViewBgDrawable(layout_login, MyTheme.getLoginRectBGDrawable());
			View layout_loginset = _mainView.findViewById(R.id.layout_loginset);
			ViewHelper.setViewBgDrawable(layout_loginset, MyTheme.getLoginRectBGDrawable());
			
			// The title text is shown only in the old header style or when the theme has no
			// bg_title2 drawable. The logo is scaled to a square 10 px smaller than the header
			// height; for a 48 px header it is 38 by 38.
			if(MyTheme.isUseOldHeadTitleStyle() || MyTheme.getDrawable("bg_title2") == null){
				mTitleText.setVisibility(View.VISIBLE);
				if (TraderSetting.isShowLogoInHeaderTitle()) {
					Drawable left = TraderFunc.getResDrawable(_activity, TraderApplication.getTrader().getMobileApi().getLogoDrawableId());
					int size = (int) _activity.getResources().getDimensionPixelSize(R.dimen.normal_header_height);
					left.setBounds(0, 0, size - 10, size - 10);
					mTitleText.setCompoundDrawables(left, null, null, null);
				}
			}

			mUsernameEdit = (EditText) _mainView.findViewById(R.id.username_edit);
			mPasswordEdit = (EditText) _mainView.findViewById(R.id.password_edit);
			mRemNameBox = (CheckBox) _mainView.findViewById(R.id.remember_name_checkbox);
			mRemPassBox = (CheckBox) _mainView.findViewById(R.id.remember_pass_checkbox);
			mSigninButton = (Button) _mainView.findViewById(R.id.signin_button);
			ViewHelper.setViewBgDrawable(mSigninButton, MyTheme.getLoginButtonDrawable());

			mClearButton = (Button) _mainView.findViewById(R.id.clear_button);
			ViewHelper.setViewBgDrawable(mClearButton, MyTheme.getLoginButtonDrawable());
			mLanguageButton = (Button) _mainView.findViewById(R.id.language_button);

			// Restores remembered values from preferences. The check-change listeners are attached
			// below, so this first restore writes nothing back.
			if (_activity.sharedPreferences.getBoolean("bRemberName", false)) {
				mRemNameBox.setChecked(true);

				mUsernameEdit.setText(_activity.sharedPreferences.getString("strUserName", ""));
			}

			if (_activity.sharedPreferences.getBoolean("bRemberPSW", false)) {
				mRemPassBox.setChecked(true);
				mPasswordEdit.setText(_activity.sharedPreferences.getString("strPassword", ""));
			}
			// Checking only records the flag; the name itself is stored on a successful login.
			// Unchecking also unchecks the password box and removes both stored values, because a
			// password cannot be remembered without the name.
			mRemNameBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						_activity.sharedPreferences.edit().putBoolean("bRemberName", true).commit();
					} else {
						if (mRemPassBox.isChecked()) {
							mRemPassBox.setChecked(false);
						}

						SharedPreferences.Editor e = _activity.sharedPreferences.edit();
						e.remove("strUserName");
						e.remove("strPassword");
						e.putBoolean("bRemberName", false);
						e.putBoolean("bRemberPSW", false);
						e.commit();
					}
				}
			});

			// Checking forces the name box on. Its setChecked(true) fires the name listener, which
			// commits its own flag before this editor commits bRemberPSW.
			mRemPassBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor e = _activity.sharedPreferences.edit();
					if (isChecked) {
						if (!mRemNameBox.isChecked()) {
							e.putBoolean("bRemberName", true);
							mRemNameBox.setChecked(true);
						}
						e.putBoolean("bRemberPSW", true);
					} else {
						e.putBoolean("bRemberPSW", false);
					}
					e.commit();
				}
			});

			mSigninButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.doLogin();
				}
			});
			mClearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doClear();
				}
			});

			mLanguageText = (TextView) _mainView.findViewById(R.id.language_text);

			mLanguageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.onLanguageChange();
				}
			});

			mConnectLayout = _mainView.findViewById(R.id.layout_connect);
			mUserDefinedLyaout = _mainView.findViewById(R.id.layout_userdefined);

			mServerButton = (Button) _mainView.findViewById(R.id.server_button);

			mConnectButton = (Button) _mainView.findViewById(R.id.connect_button);
			mServerEdit = (EditText) _mainView.findViewById(R.id.server_edit);
			
			mCompanyLayout = _mainView.findViewById(R.id.layout_company);
			mCompanyButton = ((Button) _mainView.findViewById(R.id.button_company));
			mCompanyText = (TextView) _mainView.findViewById(R.id.text_company);
			// The company row appears only when companies are defined.
			if(_activity.mPathSetting.isCompanyDefined()) {
				mCompanyLayout.setVisibility(View.VISIBLE);
			} else {
				mCompanyLayout.setVisibility(View.GONE);
			}
			mCompanyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.onCompanySelectChange();
				}
			});
			
			mServerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.onServerSelectChange();
				}
			});

			mConnectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.onConnectSelectChange();
				}
			});

			mServerEdit.addTextChangedListener(new MyEditWatcher());
			View layout_approveaccount = _mainView.findViewById(R.id.layout_approveaccount);
			mApproveDemoAccount = (TextView) layout_approveaccount.findViewById(R.id.approveDemoAccount_text);
			mApproveLiveAccount = (TextView) layout_approveaccount.findViewById(R.id.approveLiveAccount_text);
			// The sign-up row is hidden when both addresses are empty. Each link is then hidden or
			// underlined and wired on its own.
			boolean layout_approveaccount_visible = MyStringHelper.isNullOrEmpty(_activity.mPathSetting.getApproveDemoAccount()) && MyStringHelper.isNullOrEmpty(_activity.mPathSetting.getApproveLiveAccount()) ? false
					: true;
			layout_approveaccount.setVisibility(layout_approveaccount_visible ? View.VISIBLE : View.GONE);
			if (MyStringHelper.isNullOrEmpty(_activity.mPathSetting.getApproveDemoAccount())) {
				mApproveDemoAccount.setVisibility(View.GONE);
			} else {
				mApproveDemoAccount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				mApproveDemoAccount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_activity.onApproveAccountTextClick(true);
					}
				});
			}
			if (MyStringHelper.isNullOrEmpty(_activity.mPathSetting.getApproveLiveAccount())) {
				mApproveLiveAccount.setVisibility(View.GONE);
			} else {
				mApproveLiveAccount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				mApproveLiveAccount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_activity.onApproveAccountTextClick(false);
					}
				});
			}

			mNoticeText = (TextView) _mainView.findViewById(R.id.notice_text);
			mNoticeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			mNoticeText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.onNoticeTextClick();
				}
			});

			mResetPasswordText = (TextView) _mainView.findViewById(R.id.forgetpassword_text);
			mResetPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			mResetPasswordText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.onResetPasswordClick();
				}
			});

			// INVISIBLE rather than GONE keeps the link's space in the layout.
			boolean isResetPasswordTextVisible = _activity.mResetPasswordSetting != null
					&& !MyStringHelper.isNullOrEmpty(_activity.mResetPasswordSetting.getResetPasswordUrl());
			mResetPasswordText.setVisibility(isResetPasswordTextVisible ? View.VISIBLE : View.INVISIBLE);
			
			// This button may be absent from a layout, so both branches check for null.
			mServerCompanySetting = (Button) _mainView.findViewById(R.id.button3);
			if(TraderSetting.IsServerCompanyEnable()) {		
				if(mServerCompanySetting != null) {
					mServerCompanySetting.setVisibility(View.VISIBLE);
					mServerCompanySetting.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							_activity.onServerCompanyChange();
						}
					});
				}
			} else {
				if(mServerCompanySetting != null) {
					mServerCompanySetting.setVisibility(View.INVISIBLE);
					
				}
			}
			
			updateServerSetingViews();
			// Schedules MSG_CHECK 100 ms later so the update check starts from the handler once
			// the views are set up. Each InitWidget call schedules one more check.
			_activity.mHandle.sendMessageDelayed(_activity.mHandle.obtainMessage(MSG_CHECK), 100);

		}

		/**
		 * Reloads every label from resources for the current locale; called after changeLanguage
		 * and from updateServerSetingViews. The title uses the URL's localized title names when
		 * present, else the app name.
		 */
		public void UpdateWidgetText() {

			TextView login_user_input = (TextView) _mainView.findViewById(R.id.login_user_input);
			login_user_input.setText(R.string.UserId);

			TextView login_password_input = (TextView) _mainView.findViewById(R.id.login_password_input);
			login_password_input.setText(R.string.login_label_password);

			mRemNameBox.setText(R.string.save_userID);
			mRemPassBox.setText(R.string.save_password);

			mClearButton.setText(R.string._LoginDiv3__clearButton);
			mSigninButton.setText(R.string.login_label_signin);

			mLanguageText.setText(R.string.Language);
			
			mNoticeText.setText(R.string._declareText__wftitle);
			
			mResetPasswordText.setText(R.string.ResetPassword);

			mServerButton.setText(_activity.mPathSetting.getServerText());

			mConnectButton.setText(_activity.mPathSetting.getUrlText());

			TextView server_text = (TextView) _mainView.findViewById(R.id.server_text);
			server_text.setText(R.string.server_select);

			TextView connect_text = (TextView) _mainView.findViewById(R.id.connect_text);
			connect_text.setText(R.string.connect_select);

			TextView userdefined_text = (TextView) _mainView.findViewById(R.id.userdefined_text);
			userdefined_text.setText(R.string.connect_user_define);
			
			if (MyTheme.isUseOldHeadTitleStyle() || MyTheme.getDrawable("bg_title2") == null) {
				if(_activity.mPathSetting.getUrl().getTitleNames() != null){
					mTitleText.setText(_activity.mPathSetting.getUrl().getTitleNames().getValue(TraderFunc.getLanguageType(_activity)));
				}
				else {
					mTitleText.setText(TraderApplication.getTrader().getMobileApi().getAppName(_activity));
				}
			}

			if(_activity.mPathSetting.isCompanyDefined()) {
				mCompanyText.setText(R.string.company);
				mCompanyButton.setText(_activity.mPathSetting.getCompanyText());
			}
			
			boolean layout_approveaccount_visible = MyStringHelper.isNullOrEmpty(_activity.mPathSetting.getApproveDemoAccount()) && MyStringHelper.isNullOrEmpty(_activity.mPathSetting.getApproveLiveAccount()) ? false
					: true;
			if (layout_approveaccount_visible) {
				mApproveDemoAccount.setText(R.string.approveDemoAccount);
				mApproveLiveAccount.setText(R.string.approveLiveAccount);
			}
		}

		/**
		 * Only redraws the already-bound views, except for the title, whose text is set again
		 * under the same rule as in UpdateWidgetText.
		 */
		@Override
		public void UpdateWidgetView() {

			TextView login_user_input = (TextView) _mainView.findViewById(R.id.login_user_input);
			login_user_input.invalidate();

			TextView login_password_input = (TextView) _mainView.findViewById(R.id.login_password_input);
			login_password_input.invalidate();

			mRemNameBox.invalidate();
			mRemPassBox.invalidate();

			mClearButton.invalidate();
			mSigninButton.invalidate();

			mLanguageText.invalidate();
			
			mNoticeText.invalidate();
			
			mResetPasswordText.invalidate();

			mServerButton.invalidate();

			mConnectButton.invalidate();

			TextView server_text = (TextView) _mainView.findViewById(R.id.server_text);
			server_text.invalidate();

			TextView connect_text = (TextView) _mainView.findViewById(R.id.connect_text);
			connect_text.invalidate();

			TextView userdefined_text = (TextView) _mainView.findViewById(R.id.userdefined_text);
			userdefined_text.invalidate();

			if (MyTheme.isUseOldHeadTitleStyle() || MyTheme.getDrawable("bg_title2") == null) {
				if(_activity.mPathSetting.getUrl().getTitleNames() != null){
					mTitleText.setText(_activity.mPathSetting.getUrl().getTitleNames().getValue(TraderFunc.getLanguageType(_activity)));
				}
				else {
					mTitleText.setText(TraderApplication.getTrader().getMobileApi().getAppName(_activity));
				}
			}
			
			mTitleText.invalidate();
			
			if(_activity.mPathSetting.isCompanyDefined()) {								
				mCompanyText.invalidate();
				mCompanyButton.invalidate();
			}
					
			boolean layout_approveaccount_visible = MyStringHelper.isNullOrEmpty(_activity.mPathSetting.getApproveDemoAccount()) && MyStringHelper.isNullOrEmpty(_activity.mPathSetting.getApproveLiveAccount()) ? false
					: true;
			if (layout_approveaccount_visible) {
				mApproveDemoAccount.invalidate();
				mApproveLiveAccount.invalidate();
			}
		}

		/**
		 * Always true here, so doUpdate always proceeds for this holder.
		 */
		public boolean enable() {
			return true;
		}

		/**
		 * Only the two edit fields are toggled.
		 */
		public void setLoginEnable(boolean enb) {

			mUsernameEdit.setEnabled(enb);
			mPasswordEdit.setEnabled(enb);
		}

		/**
		 * Unchecking a checked name box fires its listener, which also unchecks the password box
		 * and removes both stored values.
		 */
		public void doClear() {
			mRemNameBox.setChecked(false);
			mUsernameEdit.setText(null);
			mPasswordEdit.setText(null);
		}

		@Override
		public String getLoginName() {
			return mUsernameEdit.getText().toString();
		}

		@Override
		public String getPW() {
			return mPasswordEdit.getText().toString();
		}

		/**
		 * Looks up the position of the current language and passes it on.
		 */
		@Override
		public void updateLanguage() {

			LanguageSettings.Language language = _activity.getSystemSetting().getLanguage();
			int selectedLanguageIndex = _activity.getLanguages().getLanguageIndex(language);
			updateLanguage(selectedLanguageIndex);
		}

		/**
		 * The language applied is the one getSaveSetting loads. Any exception is printed, and the
		 * button and labels may then be left stale.
		 */
		public void updateLanguage(int selectedLanguageIndex) {

			try {				
				_activity.mSystemSetting.getSaveSetting();
	
				_activity.mSystemSetting.changeLanguage(_activity.mSystemSetting.getLanguage(), _activity,
				_activity.getResources().getDisplayMetrics());
				mLanguageButton.setText(_activity.mSystemSetting.getLanguage().getName());
				
				
				// reset all UI Text
				UpdateWidgetText();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} 
		
	 

		/**
		 * In user-defined mode the connect row is swapped for the URL field. Setting the field's
		 * text fires MyEditWatcher, which writes the URL back through setUserUrl and colours the
		 * field.
		 */
		@Override
		public void updateServerSetingViews() {

			if (_activity.mPathSetting.isUserDefined()) {
				mConnectLayout.setVisibility(View.GONE);
				mUserDefinedLyaout.setVisibility(View.VISIBLE);
				mServerButton.setText(_activity.mPathSetting.getServerText());
				mServerEdit.setText(_activity.mPathSetting.getUrl().toUrlString());
			} else {
				mConnectLayout.setVisibility(View.VISIBLE);
				mUserDefinedLyaout.setVisibility(View.GONE);
				mServerButton.setText(_activity.mPathSetting.getServerText());
				mConnectButton.setText(_activity.mPathSetting.getUrlText());
				
			}

			UpdateWidgetText();			
		}

		/**
		 * The name is saved when either box is checked, and the password only when its own box is.
		 * A password stored earlier is not removed here, but with bRemberPSW false it is not
		 * restored.
		 */
		@Override
		public void onLoginSuccess() {
			if (mRemPassBox.isChecked() || mRemNameBox.isChecked()) {
				SharedPreferences.Editor editor = _activity.sharedPreferences.edit();
				editor.putString("strUserName", _activity.mUsername);
				if (mRemPassBox.isChecked()) {
					editor.putString("strPassword", _activity.mPassword);
				}
				editor.commit();
			}
		}

		/**
		 * Re-reads the reset-password data, which can differ after a language change, and shows or
		 * hides the link to match.
		 */
		@Override
		public void updateResetPasswordView() {
			if (_activity.mResetPasswordSetting != null && mResetPasswordText != null) {
				_activity.mResetPasswordSetting.updateResetPasswordData();
				mResetPasswordText
						.setVisibility(MyStringHelper.isNullOrEmpty(_activity.mResetPasswordSetting.getResetPasswordUrl()) ? View.INVISIBLE
								: View.VISIBLE);
			}
		}

		/**
		 * Each edit pushes the text into the path setting: black means an accepted non-empty URL,
		 * red means rejected.
		 */
		class MyEditWatcher implements TextWatcher {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				boolean ret = _activity.setUserUrl(s.toString());
				if (ret) {
					mServerEdit.setTextColor(Color.BLACK);
				} else {
					mServerEdit.setTextColor(Color.RED);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		}

		public void updateViewForServerCompanyChange() {
			
		}
	}
	
	/**
	 * The dialog and its field are kept so the button handler, the background task and its result
	 * callback can reach them; the result callback clears the dialog reference.
	 */
	private Dialog mLoginSettingDialg = null;	
	private EditText mServercompanyEdit = null;	
	private SampleTask _serverCompanyChangeTask = null;
	/**
	 * Inflates with a null root because the dialog supplies the parent. The button labelled OK
	 * starts the change; the other button has no listener.
	 */
	@SuppressLint("InflateParams")
	public void onServerCompanyChange() {		
		LayoutInflater factory = LayoutInflater.from(this);
		final View contentView = factory.inflate(R.layout.layout_dialog_loginsetting, null);
		final EditText servercompany_edit = (EditText) contentView.findViewById(R.id.servercompany_edit);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setTitle(R.string.serverCompany_input);
		builder.setView(contentView);
		
		builder.setNegativeButton(R.string.OK, new Dialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				startChangeServerCompany();
			}})
			.setPositiveButton(R.string.Cancel, null);		
		final Dialog dialg = builder.create();		
		mLoginSettingDialg = dialg;
		mServercompanyEdit = servercompany_edit;
		dialg.show();
	}

	/**
	 * Works only while the dialog fields are set and the entered name is non-empty. Any earlier
	 * change task is cancelled before a new one starts. On OK the dialog closes and the screen
	 * rebuilds; on failure only a toast appears.
	 */
	private void startChangeServerCompany() {
		if(mServercompanyEdit != null && mLoginSettingDialg != null) {
			String serverName = mServercompanyEdit.getText().toString();
			if(!MyStringHelper.isNullOrEmpty(serverName)) {
				if(this._serverCompanyChangeTask != null) {
					_serverCompanyChangeTask.cancel(true);
					_serverCompanyChangeTask = null;
				}
				
				this._serverCompanyChangeTask = new SampleTask(this){

					@Override
					public void onPostExecuteResult(TaskResult result) {
						if(result == TaskResult.OK) {
							Toast.makeText(LoginActivity.this, R.string.serverCompany_success, Toast.LENGTH_LONG).show();
							if(mLoginSettingDialg != null) {
								mLoginSettingDialg.cancel();
								mLoginSettingDialg = null;
							}
							
							updateViewForServerCompanyChange();
						} else {
							Toast.makeText(LoginActivity.this, R.string.serverCompany_failed, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onTaskCancelled() {
						if(mLoginSettingDialg != null) {
							mLoginSettingDialg.cancel();
							mLoginSettingDialg = null;
						}
					}

					@Override
					protected TaskResult _doInBackground(TaskParams... params) {
						// An exception or a false result both map to FAILED.
						try {
							boolean ret = changeServerCompanyBgProcess();							
							if(ret) {
								return TaskResult.OK;
							}
						} catch (Exception e) {
							Log.e(TAG, "serverCompanyChangeTask", e);
						}
						return TaskResult.FAILED;
					}
									
				};
				this._serverCompanyChangeTask.executeTask();
			}
		}
	}
	
	/**
	 * Switches the server company to the name entered in the dialog.
	 */
	private boolean changeServerCompanyBgProcess(){
		ServerCompany serverCompany = TraderSetting.getInstance().getServerCompany();
		String serverName = mServercompanyEdit.getText().toString();
		boolean isChanged = serverCompany.changeSlectCompanyNameAsync(serverName);
		return isChanged;
	}

	/**
	 * Reloads the settings and refreshes the login views after the server company changed.
	 */
	private void updateViewForServerCompanyChange() {
		// Repeats the onStart setup with the new company's settings. Toggling the root between
		// GONE and VISIBLE forces a relayout before the widgets are rebound and the language
		// labels reapplied.
		TraderSetting.setTraderMobileStyle(TraderEnums.TraderMobileStyle.Style1);
		this.initData();		
		
		View mainView = findViewById(R.id.main);
		if(mainView != null){
			mainView.setVisibility(View.GONE);
			mainView.invalidate();
			mainView.setVisibility(View.VISIBLE);
		}		
		
		mLoginViewHolder.InitWidget();
		mLoginViewHolder.updateServerSetingViews();
		enableLogin();
		
		mLoginViewHolder.updateLanguage();
		mLoginViewHolder.UpdateWidgetView();		
	}
	
	/**
	 * msg starts as the generic failure text and is replaced in the background for connection and
	 * authentication errors; the listener reads it through getMsg after the task ends.
	 */
	private class LoginTask extends GenericTask {
		private String	msg	= getString(R.string.login_status_failure);

		@Override
		protected void onCancelled() {
			super.onCancelled();
			onLoginCancel();
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			TaskResult result = TaskResult.OK;
			TaskParams param = params[0];
			publishProgress(getString(R.string.login_status_logging_in) +"...");
			try {
				// Applies the selected URL before connecting, so the login uses the current path
				// choice.
				checkServer();
				String username = param.getString("username");
				String password = param.getString("password");
				TraderApplication.getTrader().login(username, password);
			} catch (ConnectionException e) {
				Log.d(TAG, e.getMessage(), e);
				// An authentication error is mapped from the customer's login error code. Example:
				// LoginIsNotAllow gives the login id, a space, then the localized text. A missing
				// code or an unlisted one gives the invalid username or password text.
				if (e instanceof ConnectionAuthenticationException) {
					LoginInfo loginInfo = TraderApplication.getTrader().mTraderData.getCustomer().getLoginInfo();
					LoginInfo.LoginError info = loginInfo.getErrorCode();
					if (info == null) {
						msg = getString(R.string.login_status_invalid_username_or_password);
					} else {
						if(TraderEnums.LoginErrorCode.LoginIsNotAllow.equals(info.code)) {
							msg = loginInfo.loginId + " " +getString(R.string.LoginIsNotAllow);
						} else if(TraderEnums.LoginErrorCode.ExceedMaxRetryLimit.equals(info.code)) {
							msg = loginInfo.loginId + " " +getString(R.string.ExceedMaxRetryLimit);
						} else if(TraderEnums.LoginErrorCode.TargetAccountNotExists.equals(info.code)) {
							msg = loginInfo.loginId + " " +getString(R.string.TargetAccountNotExists);
						} else if(TraderEnums.LoginErrorCode.BelowMinimumVersionSupported.equals(info.code)) {
							msg = getString(R.string.BelowMinimumVersionSupported);
							if(!MyStringHelper.isNullOrEmpty(info.getInfomation())){
							}
							
						} else {
							msg = getString(R.string.login_status_invalid_username_or_password);
						}						
					}									
					// AUTH_ERROR makes onLoginAuthFailure show a dialog. Other connection errors
					// give FAILED with the network text, and any other exception gives FAILED with
					// the default text.
					result = TaskResult.AUTH_ERROR;
				} else {
					msg = getString(R.string.login_status_network_or_connection_error);
					result = TaskResult.FAILED;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				result = TaskResult.FAILED;
			}

			// On any failure the on-login flag is cleared and the connection stopped; errors
			// during that cleanup are only logged.
			if (result != TaskResult.OK) {
				try {
					TraderApplication.getTrader().setOnLoginFlag(false);
					TraderApplication.getTrader().stopConnect();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			return result;
		}
		
		public String getMsg() {
			return msg;
		}
	}

	/**
	 * Bridges task events to the activity on the UI thread: onPreExecute starts the attempt, and
	 * onPostExecute routes by result. A version rejection with a publish-channel address shows the
	 * update dialog and skips the normal failure path; without an address it falls through to
	 * onLoginAuthFailure.
	 */
	private TaskListener	mLoginTaskListener	= new TaskAdapter() {

													@Override
													public String getName() {
														return "Login";
													}

													@Override
													public void onPreExecute(GenericTask sender) {
														onLoginBegin();
													}

													@Override
													public void onProgressUpdate(GenericTask sender, Object param) {
													}

													@Override
													public void onPostExecute(GenericTask sender, TaskResult result) {
														if (result == TaskResult.OK) {
															onLoginSuccess();
														} else {
															LoginInfo loginInfo = TraderApplication.getTrader().mTraderData.getCustomer().getLoginInfo();
															if (loginInfo != null 
																&& loginInfo.getErrorCode() != null 
																&& TraderEnums.LoginErrorCode.BelowMinimumVersionSupported.equals(loginInfo.getErrorCode().code)) {
																String url = TraderSetting.GetPublishChannelUrl();
																if (!MyStringHelper.isNullOrEmpty(url)) {
																	onFocusUpdate(url, ((LoginTask) sender).getMsg());																
																	TaskFeedback.getInstance(1, LoginActivity.this).cancel();
																	enableLogin();
																	return;
																}
															} 
															onLoginAuthFailure(result, ((LoginTask) sender).getMsg());
														}
													}

												};

	/**
	 * Keeps the base holder's wiring and restyles the screen after the base InitWidget: a shared
	 * font colour, bold labels, and its own button and checkbox drawables in place of the theme
	 * ones. Because it runs after every InitWidget, the restyle is applied again on each onStart.
	 */
	public static class LoginViewHolder_MIC extends LoginViewHolder {

		public LoginViewHolder_MIC(LoginActivity activity) {
			super(activity);
		}
		
		@Override
		public void InitWidget() {
			
			super.InitWidget();
			
			int fontColor = 0xffffd72c;
			
			TextView login_user_input = (TextView) _mainView.findViewById(R.id.login_user_input);
			login_user_input.setTextColor(fontColor);
			login_user_input.getPaint().setFakeBoldText(true);
						
			TextView login_password_input = (TextView) _mainView.findViewById(R.id.login_password_input);
			login_password_input.setTextColor(fontColor);
			login_password_input.getPaint().setFakeBoldText(true);
						
			mResetPasswordText.setTextColor(fontColor);
			
			mApproveDemoAccount.setTextColor(fontColor);
			
			mApproveLiveAccount.setTextColor(fontColor);
						
			mNoticeText.setTextColor(fontColor);
			
			mLanguageText.setTextColor(fontColor);
			
			TextView server_text = (TextView) _mainView.findViewById(R.id.server_text);
			server_text.setTextColor(fontColor);
			
			TextView connect_text = (TextView) _mainView.findViewById(R.id.connect_text);
			connect_text.setTextColor(fontColor);
			
			TextView userdefined_text = (TextView) _mainView.findViewById(R.id.userdefined_text);
			userdefined_text.setTextColor(fontColor);
			
			mSigninButton.setBackgroundResource(R.drawable.mic_login_btn);
			mSigninButton.getPaint().setFakeBoldText(true);
			
			mClearButton.setBackgroundResource(R.drawable.mic_clear_btn);
			mClearButton.getPaint().setFakeBoldText(true);
			
			mRemNameBox.setButtonDrawable(R.drawable.mic_box);
			mRemNameBox.getPaint().setFakeBoldText(true);
			mRemNameBox.setTextColor(fontColor);
			
			mRemPassBox.setButtonDrawable(R.drawable.mic_box);
			mRemPassBox.getPaint().setFakeBoldText(true);
			mRemPassBox.setTextColor(fontColor);
			
		}

	}
	
}
