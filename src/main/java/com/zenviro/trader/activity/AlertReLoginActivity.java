/*
 * Dialog-style screen that tells the user the session has ended and sends them back to login. The
 * IsLogoutForTimeout extra switches the title and text to the idle-timeout prompt. Tapping
 * confirm, or the screen being stopped for any other reason, leads to reLogin, which runs at most
 * once per instance.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;

public class AlertReLoginActivity extends Activity {

	private final String TAG = "AlertReLoginActivity";

	private boolean isReloginStarted = false;
	private boolean IsLogoutForTimeout = false;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		IsLogoutForTimeout = getIntent().getBooleanExtra("IsLogoutForTimeout", false);
		
		Log.d(TAG, " onCreate () IsLogoutForTimeout =" + IsLogoutForTimeout);
		setContentView(R.layout.activity_dialog_relogin);
		// setFinishOnTouchOutside exists from API 11; passing false keeps a tap outside the dialog
		// from closing it.
		if (11 <= Build.VERSION.SDK_INT)
		{
			setFinishOnTouchOutside(false);
		}
			
		InitView();
	}
	
	private void InitView() {
		setTitle(R.string.surePlaceConfirmation);
        // 确定按钮
        Button btnConfirm = (Button) findViewById(R.id.button_confirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vw) {
            	
            	// reLogin runs right after finish, so the later onStop finds the flag already set
            	// and does nothing.
            	AlertReLoginActivity.this.finish();
            	reLogin();
            }
        });
		
		 // IsLogoutForTimeout == true,show special prompt content
        if(IsLogoutForTimeout == true){
        	// title
        	setTitle(R.string.Information);
        	// prompt content
        	TextView text_label = (TextView)findViewById(R.id.text_label);
        	text_label.setText(R.string.Prompt_TraderIdleTimeout);
	    }
	}
	
	@SuppressLint("NewApi")
	private void reLogin(){
		if (isReloginStarted == false)
		{
			Log.d(TAG," reLogin() ()");
			// Closes every tracked activity except LoginActivity before login is started.
			TraderApplication.getTrader().getActCtl().finish();
			
			//Login after logout
			Intent intent = null;
			intent =  new Intent(TraderApplication.getTrader().mAppContext, LoginActivity.class);
			if (11 <= Build.VERSION.SDK_INT)
			{
				// If LoginActivity is already in the task, the activities above it are closed
				// instead of another copy being stacked on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			startActivity(intent);	
			
			isReloginStarted = true;
		}
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, " onStop()");
		
		// Leaving the screen without confirming, for example by pressing Home, still forces the
		// return to login.
		reLogin();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " onDestroy()");
	}
}
