/*
 * Base for the app's fragment screens that connects each one to shared services: theme and
 * language, a per-activity handler registered with the message manager, an uncaught-exception
 * handler, and tracking in ActivityControl. The handler and manager are created in onCreate and
 * released in onDestroy. An optional message receiver's callback is attached in onStart and
 * detached in onStop, so it only gets messages while the screen is started. It must therefore be
 * set before onStart to take effect.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.util.TraderFunc;

public class BaseFragmentActivity  extends FragmentActivity implements BaseMessageManager.IHandlerOwner, IMyBroadcastReceiverRegister{
	private final String TAG = "BaseFragmentActivity";
	
	/**
	 * Non-null exactly while registered; it doubles as the registration flag for
	 * RegisterToMessageManager and UnRegister.
	 */
	protected BaseActivityHandler BaseHandler = null;
	protected BaseMessageManager.MyMessageManger mMessageManger = null;
	
	private BaseMessageManager.IMessageReceiver mMessageReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        //Set theme.
        TraderFunc.setThemes(this);
        
        if (TraderFunc.checkAndResetLanguageIfNeed(this))
        {
			Log.d(TAG, "been Reset Language");
        }
        
        //Register to MessageManager
        RegisterToMessageManager();
		
        // Set Exception Catch for Current Activity
		TraderUncaughtExceptionHandle.setDefault(this);
		
		// Paired with the removal in onDestroy, so that ActivityControl.finish can close this
		// screen.
		TraderApplication.getTrader().getActCtl().addActivity(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		setHandlerCallbackForMessageReceiver();
		Log.d(TAG, "#Class=" + this.toString() + " #onStart()");	
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "#Class=" + this.toString() + " #onResume()");	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "#Class=" + this.toString() + " #onPause()");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		removeHandlerCallbackForMessageReceiver();
		Log.d(TAG, "#Class=" + this.toString() + " #onStop()");	

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "#Class=" + this.toString() + " #onDestroy()");
		
		TraderApplication.getTrader().getActCtl().removeActivity(this);
		
		super.onDestroy();
		
		// Releases the handler and manager; afterwards handleBaseMessage does nothing and the
		// callback methods return false.
		UnRegister();
	}
		
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "#Class=" + this.toString() + "# onConfigurationChanged(Configuration newConfig)");
        super.onConfigurationChanged(newConfig);
        
        if (TraderFunc.checkAndResetLanguageIfNeed(this))
        {
			Log.d(TAG, "been Reset Language");
        }
    }

	@Override
	public Handler getBaseHandler()
	{
		return BaseHandler;
	}
	
	public void UnRegister()
	{
		if (BaseHandler != null)
		{
			mMessageManger.UnRegister();
			BaseHandler = null;
			mMessageManger = null;
		}
	}
	
	public void RegisterToMessageManager()
	{
		// Calling this again while registered does nothing, so each activity has one handler and
		// one manager.
		if (BaseHandler == null)
		{
			BaseHandler = new BaseActivityHandler(this);
			
			mMessageManger = new BaseMessageManager.MyMessageManger(BaseHandler);
			mMessageManger.RegisterToMessageManager();
		}
	}
	
	@Override
	public BaseMessageManager.MyMessageManger getMessageManger()
	{
		return mMessageManger;
	}

	
	/**
	 * Only valid while registered; after UnRegister, mMessageManger is null.
	 */
	public void removeMessageHandler()
	{
		mMessageManger.clear();
	}
	
	
	@Override
	public void handleBaseMessage(Message msg) {
		if (mMessageManger != null)
		{
			mMessageManger.handleBaseMessage(msg);
		}
	}

	@Override
	public boolean addMessagehandlerCallback(BaseMessageManager.MyMessagehandlerCallback callBack,Integer...whats) {
		if (callBack != null && mMessageManger != null)
		{
			// The message codes are registered with the manager before the callback is stored
			// under its key.
			mMessageManger.addMessages(whats);
			return mMessageManger.addMsgCallBack(callBack.getKey(),callBack);			
		}
		
		return false;
	}
	
	@Override
	public boolean removeMessagehandlerCallback(String key)
	{
		if (mMessageManger != null)
		{
			mMessageManger.removeMsgCallBack(key);	
			// Returns true whenever a manager exists, whether or not the key was present.
			return true;
		}		
		return false;
	}

	public BaseMessageManager.IMessageReceiver getMessageReceiver() {
		return mMessageReceiver;
	}

	public void setMessageReceiver(BaseMessageManager.IMessageReceiver messageReceiver) {
		this.mMessageReceiver = messageReceiver;
	}
	
	private void setHandlerCallbackForMessageReceiver()
	{		
		try {
			if (mMessageReceiver != null)
			{
				// An exception from the receiver is logged and does not propagate out of onStart.
				addMessagehandlerCallback(mMessageReceiver.getMyMessageHandlerCallBack(),mMessageReceiver.getMyMessageWhats());
			}
		}catch (Exception ex) {
			Log.e("BaseMsgFragmentActivity"," setHandlerCallbackForMessageReceiver() ", ex);
		}
	}	
	
	private void removeHandlerCallbackForMessageReceiver()
	{		
		try {
			if (mMessageReceiver != null )
			{
				// Removal is by the callback's key, so the receiver must return a callback with
				// the same key as in onStart.
				removeMessagehandlerCallback(mMessageReceiver.getMyMessageHandlerCallBack().getKey());
			}
		}catch (Exception ex) {
			Log.e("BaseMsgFragmentActivity", " removeHandlerCallbackForMessageReceiver() ", ex);
		}
	}
	

    @SuppressLint("NewApi")
	public static class BaseActivityHandler extends BaseMessageManager.MyBaseHandler<BaseFragmentActivity> {

    	public BaseActivityHandler(BaseFragmentActivity c) {
    		super(c);
    	}


    	/**
    	 * Reports whether the owner is gone: true when the reference yields null, when the
    	 * activity is destroyed, or when it is finishing.
    	 */
    	@Override
		public boolean isFinished()
		{
			BaseFragmentActivity theActivity = mOwner.get();
			if (null != theActivity)
			{
				// isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && theActivity.isDestroyed())
				{
					return true;
				}
				else if (theActivity.isFinishing())
				{
					return true;
				}
			}
			else
			{
				return true;
			}
			return false;
		}
    }
	
}
