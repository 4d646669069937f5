/*
 * Entry activity that resets the shared Trader's started count and stores data parsed from the
 * launching Intent in TraderSetting. On start it opens MainActivity with KeyFlag 1 and finishes
 * itself.
 */
package com.lorlelin.trader.loader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.zenviro.trader.MainActivity;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;

public class LoadActivity extends Activity 
{
	private final String TAG = "LoadActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		// Relies on App.onCreate having already registered the Trader.
		TraderApplication.getTrader().setStartedCount( 0 );
		
		TraderSetting.MainIntentData data = new TraderSetting.MainIntentData( getIntent() );
		TraderSetting.setMainIntentData( data );
	}
	
	@Override
	protected void onStart() 
	{
		Log.d(TAG, "onStart()");
		super.onStart();
		// Runs on every onStart, so MainActivity is launched each time this activity becomes
		// visible.
		startMain();
	}
	
	public void startMain()
	{
		Log.d(TAG, "startMain");
		
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("KeyFlag",1);
		intent.putExtras(bundle);
		startActivity(intent);
		// Removes this activity from the back stack, so Back from MainActivity does not return
		// here.
		finish();
	}
	
}
