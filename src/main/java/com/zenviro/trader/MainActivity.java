/*
 * Splash launcher that decides whether to start, shows branding, runs startup checks on a
 * background thread and then opens LoginActivity. onStart initializes only on the first FLAG_START
 * launch; any other launch ends the process. The check thread runs the server-company, version,
 * server URL, reset-password and theme steps while mCheckState stays Running, and a 60-second
 * delayed failure message cuts it short. Results come back through the static _Handler as messages
 * that carry the activity: a finished theme leads to initMyTheme and then runLogin. On API 23+,
 * missing permissions keep isAutoRun false until the permission flow ends.
 */
package com.zenviro.trader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.ServerCompany;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderCommonSettings;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;

public class MainActivity extends Activity {
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	public final int REQUEST_CODE_PERMISSION = 0x101;
	public final int RESULT_CODE_PERMISSION = 0x102;
	
	/**
	 * Progress of the background check. The failure and timeout handlers act only while it is
	 * Running, so a late message that arrives after Finished is ignored.
	 */
	private enum CheckState {
		Empty,
		Running,
		Finished,
		Failed,
		TimeOut,
	}

	/**
	 * Outcome of the runtime permission flow. It is only logged in runLogin and does not decide
	 * whether login starts.
	 */
	private enum CheckPermissionState {
		OK,
		UNKNROW,
		GRANTED,
		DENIED,
		OTHER
	}
	
	private static final String TAG = "MainActivity";

	private static final int MSG_LOAD_FINISH = 0x01;
	private static final int MSG_LOAD_THEME_FINISH = 0x02;
	private static final int MSG_CHECK_FAILED = 0x03;
	private static final int MSG_CHECK_TIME_OUT = 0x04;
	
	private static final int MSG_CheckPermission_FINISH = 0x05;
	
	
	/**
	 * Intent extra read in onStart; only FLAG_START leads to initialization.
	 */
	public static final String KEY_FLAG = "KeyFlag";
	public static final int FLAG_EXIT = 0;
	public static final int FLAG_START = 1;
	public static final int FLAG_ERROR_STOP = 2;	
	
	/**
	 * Gate for runLogin. It is cleared after login starts or while a permission request is
	 * pending, and CheckPermissionFinish sets it again.
	 */
	private boolean isAutoRun = true;
	private CheckState mCheckState = CheckState.Empty;
	
	/**
	 * Runtime permissions requested on API 23+. onRequestPermissionsResult decides on the result
	 * of the first entry only.
	 */
	private String[] mPermissions = new String[]{
			  Manifest.permission.WRITE_EXTERNAL_STORAGE,
			  Manifest.permission.ACCESS_WIFI_STATE
	};
	
	private ArrayList<String> mDenyPermissions = new ArrayList<String>();
	private CheckPermissionState mPermissionState = CheckPermissionState.OK;
	
	/**
	 * Static handler shared by every instance. Each message carries its MainActivity in obj, and a
	 * message whose obj is anything else is dropped. Exceptions thrown by _handleMessage are
	 * logged here instead of escaping the handler.
	 */
	private static Handler _Handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj instanceof MainActivity){
				try{
					((MainActivity)msg.obj)._handleMessage(msg);
				}catch(Exception e){
					TraderLog.e(TAG, "_handleMessage", e);
				}	
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// The theme is set before super.onCreate so the window is built with it.
		setTheme(R.style.SampleTheme_Light);
		super.onCreate(savedInstanceState);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TraderPreferences.updateActionName();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();

		int keyFlag = -1;
		int startedCount = -1;
		
		Bundle b = getIntent().getExtras();
		
        String inttentScheme = getIntent().getScheme();
        
        // A non-empty scheme means the activity was launched through a URI. Such a launch counts
        // as a start even without KEY_FLAG.
        if(!MyStringHelper.isNullOrEmpty(inttentScheme)){
        	keyFlag = (b != null) ? b.getInt(KEY_FLAG, FLAG_START) : FLAG_START;
    	    startedCount = TraderApplication.getTrader().getStartedCount();
    	    // startedCount keeps the value from before the increment, so only the first start sees
    	    // 0.
    	    TraderApplication.getTrader().setStartedCount(startedCount + 1);
        }else if(b != null){
        	keyFlag = b.getInt(KEY_FLAG, -1);
        	if(keyFlag == FLAG_START && TraderApplication.getTrader() != null){
        		startedCount = TraderApplication.getTrader().getStartedCount();
        	    TraderApplication.getTrader().setStartedCount(startedCount + 1);        		
        	}
        }
        Log.d(TAG, "inttentScheme = " + inttentScheme);
        Log.d(TAG, "keyFlag = " + keyFlag);
        Log.d(TAG, "startedCount = " + startedCount);
        
		// Example: the first FLAG_START launch reads 0, initializes and stores 1. A second launch
		// reads 1 and exits the app.
		if (keyFlag == FLAG_START && startedCount == 0 ) {
			initForStart();
			if (b != null) {
				b.putInt(KEY_FLAG, -1);
			}
			Log.d(TAG, "onStart Init for FLAG_START");
		} else {
			exitApp();
		}
	}

	/**
	 * Runs on the handler's thread. The failure and timeout cases act only if the check is still
	 * Running; they record the outcome and go to login, skipping the theme step.
	 */
	private void _handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOAD_THEME_FINISH:
			initMyTheme();
			break;
		case MSG_LOAD_FINISH:
			runLogin();
			break;
		case MSG_CHECK_FAILED:
			Log.e(TAG, "MSG_CHECK_FAILED");
			if(getCheckState() == CheckState.Running){
				setCheckState(CheckState.Failed);
				runLogin();
			}
			break;
		case MSG_CHECK_TIME_OUT:
			if(getCheckState() == CheckState.Running){
				setCheckState(CheckState.TimeOut);
				TraderLog.e(TAG, "MSG_CHECK_TIME_OUT");
				runLogin();
			}
			break;
		case MSG_CheckPermission_FINISH:
			runLogin();
			break;			
		default:
			break;
		}
	}

	private void initForStart() {
		this.setContentView(R.layout.activity_main);
		
		// On API 23+ with any permission missing, isAutoRun is cleared so checks that finish first
		// cannot open login. Login then waits for CheckPermissionFinish.
		if(TraderFunc.getAndroidBuildApiLevel() >= 23 ){
			if(!myCheckSelfPermission()){
				isAutoRun = false;
				mPermissionState = CheckPermissionState.UNKNROW;
				startRequestPermission();
			}else{
				mPermissionState = CheckPermissionState.GRANTED;
			}
		}

		View layout = this.findViewById(R.id.layout_main);
		layout.setBackgroundResource(TraderApplication.getTrader()
				.getMobileApi().getLoaderDrawableId());

		ImageView logoImage = (ImageView) layout.findViewById(R.id.image_logo);
		int logoId = TraderApplication.getTrader().getMobileApi().getLoaderLogoId();
		// A negative loader logo id means none is set, so the regular logo is shown instead.
		if (logoId < 0) {
			logoId = TraderApplication.getTrader().getMobileApi().getLogoDrawableId();
		}

		logoImage.setImageResource(logoId);

		TextView text = (TextView) layout.findViewById(R.id.text1);
		TraderVersion ver = TraderSetting.getInstance().getTraderVersion();
		text.setText(ver.getVerName());

		// Reset to Empty; the check thread switches it to Running once it starts.
		this.setCheckState(CheckState.Empty);

		getSystemSetting();
		
		checkUpdate();
	}

	/**
	 * Loads the system setting and applies doChangeConfig to this activity. Exceptions are logged
	 * and swallowed; it returns whatever was loaded, or null if loading itself threw.
	 */
	private TraderSystemSetting getSystemSetting(){
		TraderSystemSetting tss = null;
		try{
			tss = TraderSetting.getTraderSystemSetting();
			tss.doChangeConfig(this);
		}catch(Exception ex){
			Log.e(TAG, "MainActivity", ex);
		}
		return tss;
	}
	
	/**
	 * Opens LoginActivity only while isAutoRun is set, then clears it. Later triggers such as
	 * theme finish, failure or permission finish then do nothing.
	 */
	private void runLogin() {
		if (isAutoRun()) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, LoginActivity.class);
			startActivity(intent);
			isAutoRun = false;
		}

		Log.d(TAG, "runLogin() isAutoRun  = " + (isAutoRun + " mPermissionState = " + mPermissionState));
	}

	public boolean isAutoRun() {
		synchronized(this){
			return isAutoRun;
		}
	}

	public void setAutoRun(boolean isAutoRun) {
		synchronized(this){			
			this.isAutoRun = isAutoRun;
		}
	}
	
	/**
	 * Synchronized on the activity because the check thread writes the state while handler
	 * messages read it.
	 */
	public void setCheckState(CheckState state){
		synchronized(this){			
			mCheckState = state;
		}	
	}
	public CheckState getCheckState(){
		synchronized(this){
			return mCheckState;
		}
	}	
	
	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}


	/**
	 * The delayed MSG_CHECK_FAILED acts as a 60-second timeout: if the thread is still Running by
	 * then, login starts without waiting. Each step runs only while the state is Running, so once
	 * the timeout switches it to Failed, the remaining steps are skipped. An exception sends
	 * MSG_CHECK_FAILED at once.
	 */
	private void checkUpdate() {
		Message msg = _Handler.obtainMessage(MSG_CHECK_FAILED, this);
		_Handler.sendMessageDelayed(msg, 1000*60);
		
		new Thread() {
			public void run() {
				try {
					MainActivity.this.setCheckState(CheckState.Running);
					Log.d(TAG, "---checkUpdate checkServerCompany() start---");		
					checkServerCompany();
					Log.d(TAG, "---checkUpdate getTraderVersion() start---");					
					TraderVersion v = TraderSetting.getInstance().getTraderVersion();
					if(MainActivity.this.getCheckState() == CheckState.Running){
						Log.d(TAG, "---checkUpdate v.prepare() start---");												
						v.prepare();
					}
					if(MainActivity.this.getCheckState() == CheckState.Running){
						Log.d(TAG, "---checkUpdate checkServer() start---");												
						checkServer();
					}
					if(MainActivity.this.getCheckState() == CheckState.Running){
						Log.d(TAG, "---checkUpdate checkResetPasswordSetting() start---");	
						checkResetPasswordSetting();
					}
					Log.d(TAG, "---checkUpdate checkTheme() start---");														
					if(MainActivity.this.getCheckState() == CheckState.Running){
						checkTheme();
					}
					Log.d(TAG, "---checkUpdate  Finished---");
					// Finished turns the pending timeout message into a no-op.
					MainActivity.this.setCheckState(CheckState.Finished);
				}catch(Exception e){
					Message msg = _Handler.obtainMessage(MSG_CHECK_FAILED, MainActivity.this);
					_Handler.sendMessage(msg);
					Log.e(TAG, "checkUpdate()", e);
				}
			}
		}.start();
	}

	private void checkServerCompany(){
		if(TraderSetting.IsServerCompanyEnable()){
			ServerCompany serverCompany = TraderSetting.checkServerCommany();
			if(serverCompany.IsCompanySelected()){
				Log.d(TAG, "checkServerCompany() serverCompany.Isslected()");
			}else{
				Log.d(TAG, "checkServerCompany() serverCompany.Isslected() = false");
			}
		}else{
			Log.d(TAG, "checkServerCompany() ServerCompany not enable.");
		}
        	
	}
	private void checkServer() {
		PathSetting ps = TraderSetting.getPathSetting();
		PathSetting.MyUrl url = ps.getUrl();
		
		TraderApplication.getTrader().setServerUrl(url);
	}
	private void checkResetPasswordSetting() {
		TraderCommonSettings commonSetting = new TraderCommonSettings();
		commonSetting.prepareAsync();
		commonSetting.prepareAllBNodes();
		
		TraderSetting.getInstance().setResetPasswordSetting(commonSetting);
	}

	/**
	 * With a selected server company, the theme is handled by checkThemeForServerCompanyChanged.
	 * Otherwise a theme is needed only when the app version code is below the local or the server
	 * theme code. The local theme is kept if it is positive and at least the server code; if not,
	 * MyTheme.getTheme() runs, with the default theme as the fallback on any Throwable.
	 */
	private void checkTheme() {
		if(TraderSetting.getInstance().getServerCompany() != null 
				&& TraderSetting.getInstance().getServerCompany().IsCompanySelected()){
			checkThemeForServerCompanyChanged();
		}else{
			
			
			int themeVersionCode = MyTheme.getCurrentThemeCode();
			int traderVersionCode = TraderSetting.getInstance().getTraderVersion().getVerCode();
			int serverThemeCode = TraderSetting.getPathSetting().getThemeVersionCode();
		 
			Log.d(TAG, "themeVersionCode = "+themeVersionCode+" traderVersionCode = "+traderVersionCode+" serverThemeCode "+ serverThemeCode );
			// Example: app 10, local 0, server 12 calls getTheme. App 10, local 12, server 12
			// keeps the local theme. App 12, local 11, server 11 uses the default.
			if((traderVersionCode < themeVersionCode || traderVersionCode < serverThemeCode)){
				if(!(themeVersionCode > 0 && themeVersionCode >= serverThemeCode)){
					try {
						MyTheme.getTheme();
						Log.d(TAG, "MyTheme.getTheme()");
					} catch (Throwable e) {
						TraderLog.e(TAG, "checkTheme()", e);
						MyTheme.getDefaultTheme();
					}			
				}else{
					Log.d(TAG, "local is new than server");
				}
			}else{
				MyTheme.getDefaultTheme();
				Log.d(TAG, "getDefaultTheme");
			}
			
			// Posting to the handler makes initMyTheme and the login that follows run on the
			// handler's thread rather than the check thread.
			Message msg = _Handler.obtainMessage(MSG_LOAD_THEME_FINISH, this);
			_Handler.sendMessage(msg);
		}
		
	}
	/**
	 * Any positive local theme code triggers MyTheme.getTheme(), and version codes are not
	 * compared here.
	 */
	private void checkThemeForServerCompanyChanged(){
		int themeVersionCode = MyTheme.getCurrentThemeCode();
		
		if(themeVersionCode > 0){
			try {
				MyTheme.getTheme();
				Log.d(TAG, "MyTheme.getTheme()");
			} catch (Throwable e) {
				TraderLog.e(TAG, "checkTheme()", e);
				MyTheme.getDefaultTheme();
			}			
		}else{
			MyTheme.getDefaultTheme();
			Log.d(TAG, "getDefaultTheme");
		}	
		
		Message msg = _Handler.obtainMessage(MSG_LOAD_THEME_FINISH, this);
		_Handler.sendMessage(msg);		
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");		
		super.onDestroy();
		// Stops the Trader connection; getTrader ends the process if no Trader was set.
		TraderApplication.getTrader().doStopConnect();
	}

	private void exitApp() {
		Log.d(TAG, "exitApp");		
		finish();
		// After finish, System.exit(0) ends the whole process, not just this activity.
		System.exit(0);
	}

	/**
	 * Loads the theme data, then starts login through MSG_LOAD_FINISH after a 100 ms delay.
	 */
	private void initMyTheme() {
		MyTheme.initData();
		Message msg = _Handler.obtainMessage(MSG_LOAD_FINISH, this);
		_Handler.sendMessageDelayed(msg, 100);
	}
	
	@SuppressLint("NewApi")
	private boolean myCheckSelfPermission(){
		boolean ret = true;
		mDenyPermissions.clear();
		for(int index = 0; index < mPermissions.length; index ++){  
        	int checkPerResult = checkSelfPermission(mPermissions[index]);
        	if(checkPerResult == PackageManager.PERMISSION_DENIED){
        		mDenyPermissions.add(mPermissions[index]);
        		ret = false;
        	}
        }			
		return ret;
	}

	@SuppressLint("NewApi")
	private void startRequestPermission(){
        requestPermissions(mPermissions, REQUEST_CODE_PERMISSION);  
	}
	
	private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }  	

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(TraderFunc.getAndroidBuildApiLevel() >= 23 ){// Android 6.0 and above
			if (requestCode == REQUEST_CODE_PERMISSION) {
				if (grantResults.length == 0) {
					mPermissionState = CheckPermissionState.DENIED;
					CheckPermissionFinish();
				} else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					boolean b = shouldShowRequestPermissionRationale(permissions[0]);
	                if (! b) {  
	                	showDialogTipUserGoToAppSettting();
	                }else{
	                	mPermissionState = CheckPermissionState.DENIED;
	                	CheckPermissionFinish();
	                }	
				}else{
					mPermissionState = CheckPermissionState.GRANTED;
					CheckPermissionFinish();
				}
			}			
		}
	}	
	
	/**
	 * Shows the settings dialog at most once per app versionName, remembered in shared preferences
	 * under strPermissionMessageShowVersion. If it was already shown for this version, or anything
	 * throws, the state becomes OTHER and login proceeds.
	 */
	private void showDialogTipUserGoToAppSettting(){
        try{
        	SharedPreferences sharedPreferences = TraderFunc.getSharedPreferences(this);
        	String ShowedVersionName = sharedPreferences.getString("strPermissionMessageShowVersion", "");
        	String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        	
        	if(!versionName.equals(ShowedVersionName)){
        		TraderFunc.getSharedPreferenceString(this, "strPermissionMessageShowVersion", "");
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
                builder.setMessage(R.string.AppPermissionMessage_STORAGE);                          
                // OK opens the app's settings page and finishes without calling
                // CheckPermissionFinish, so login is not started from this path.
                builder.setPositiveButton(R.string.OK,  
                        new DialogInterface.OnClickListener() {  
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {
								startAppSettings();
								finish();
                            }  
                        });  
                builder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {
                    	mPermissionState = CheckPermissionState.DENIED;
                    	CheckPermissionFinish();
                    }  
                });
                // The dialog is non-cancelable, so the user must pick a button. The version is
                // stored right after the dialog is shown.
                builder.setCancelable(false).show();
        		SharedPreferences.Editor e = sharedPreferences.edit();
        		e.putString("strPermissionMessageShowVersion", versionName);
        		e.commit();
        	}else{
        		mPermissionState = CheckPermissionState.OTHER;
        		CheckPermissionFinish();
        	}
        	
        }catch(Exception ex){
        	Log.e(TAG, "showDialogTipUserGoToAppSettting()", ex);
        	mPermissionState = CheckPermissionState.OTHER;
    		CheckPermissionFinish();
        }
	}
	
	/**
	 * Re-enables isAutoRun and posts MSG_CheckPermission_FINISH so that runLogin runs on the
	 * handler's thread.
	 */
	private void CheckPermissionFinish() {
		isAutoRun = true;
		Message msg = _Handler.obtainMessage(MSG_CheckPermission_FINISH, this);
		_Handler.sendMessage(msg);
    }
}
