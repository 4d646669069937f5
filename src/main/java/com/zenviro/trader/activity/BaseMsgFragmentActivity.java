/*
 * Activity base that keeps its own receiver callback registered only between onStart and onStop,
 * using add and remove methods inherited from BaseFragmentActivity; removal is by the callback's
 * key, so getMyMessageHandlerCallBack() must keep returning a callback with the same key.
 */
package com.zenviro.trader.activity;

import android.os.Bundle;
import android.util.Log;

public abstract class BaseMsgFragmentActivity extends BaseFragmentActivity implements BaseMessageManager.IMessageReceiver {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		addMessagehandlerCallback(getMyMessageHandlerCallBack(), getMyMessageWhats());
		Log.d("BaseMsgFragmentActivity", " onstart() ");
	}

	
	@Override
    public void onResume() {
        super.onResume();
        Log.d("BaseMsgFragmentActivity", " onResume() ");
    }

	@Override
	public void onStop() {
		super.onStop();
		removeMessagehandlerCallback(getMyMessageHandlerCallBack().getKey());
		Log.d("BaseMsgFragmentActivity", " onStop() ");
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BaseMsgFragmentActivity", " onDestroy() ");
    }

}
