/*
 * Creates the Trader when the process starts, with MobileApi as its app-specific hooks. It then
 * registers the Trader with TraderApplication and calls Init.
 */
package com.lorlelin.trader.loader;

import android.app.Application;
import android.util.Log;

import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;

public class App extends Application {
	private Trader mTrader;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("Application", "onCreate");
		
		// initial Trader
		mTrader = new Trader( getApplicationContext(), new MobileApi() );
		// Registration comes before Init, and LoadActivity later reads this same instance through
		// TraderApplication.getTrader().
		TraderApplication.setTrader( mTrader );
		mTrader.Init();
	}
}
