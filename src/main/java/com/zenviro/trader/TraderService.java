/*
 * Runs as an Android Service that keeps a background heartbeat going and sends the user to
 * re-login when the connection is lost. onCreate hands the binder to the application object and
 * starts a thread that calls the application's heartbeat every 10 seconds. When a heartbeat
 * throws, the thread checks the TCP connection and then either retries, calls onReLogin, or stops.
 * ServiceBinder forwards each call to the enclosing service, so bound clients and the service
 * share mActivity and the re-login logic.
 */
package com.zenviro.trader;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenviro.trader.activity.AlertReLoginActivity;
import com.zenviro.trader.data.AppControl;

public class TraderService extends Service implements ITraderService{
    private String TAG = "TraderService";

	/**
	 * Volatile so the heartbeat thread sees the value that onDestroy writes on another thread.
	 */
	private volatile boolean mThreadDisable=false;
	private ServiceBinder serviceBinder = new ServiceBinder();
	private Activity mActivity = null;
	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registers the binder with the application before the heartbeat thread starts.
		TraderApplication.getTrader().onServer(serviceBinder);
		mThreadDisable=false;
		Thread mThread = new Thread(mRunnable);
        mThread.start();
        Log.v(TAG," TraderService onCreate "); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The thread is not interrupted. It stops only when it next checks the flag, up to 10
		// seconds later.
		mThreadDisable=true;
		
        Log.v(TAG," TraderService on destroy "); 
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
			}
		}
	};
	/**
	 * Synchronized, and guarded by app state 0, which it sets to 3 before acting. Repeated calls
	 * from the heartbeat thread therefore do nothing until something resets the state. With a
	 * bound activity, the alert is launched from it and the activity is finished. Otherwise it is
	 * launched from the service context.
	 */
	public synchronized void onReLogin() {
		if(AppControl.getAppState() == 0){
			AppControl.setAppState(3);
			if(mActivity != null) {
				Intent it = new Intent(mActivity, AlertReLoginActivity.class);
				mActivity.startActivity(it);
				mActivity.finish();
			}
			else {
				Log.d(TAG, " mActivity != null onReLogin.....");
				Intent it = new Intent(this, AlertReLoginActivity.class);
				// A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
				// setFlags replaces all flags and addFlags ORs in the next one, so both flags end
				// up set.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
				Log.d(TAG, "NEW_TASK onReLogin.....");
			}
		}
	}

	
	// Sends a heartbeat every 10 seconds until the service is destroyed
	protected Runnable mRunnable=new Runnable(){
		public void run() {
			while(!mThreadDisable){
				try{
					// Sleeps first, so the first heartbeat comes 10 seconds after onCreate. An
					// interrupt during the sleep also lands in the catch block.
					Thread.sleep(10000L);
					TraderApplication.getTrader().onHeartbeat();
					Log.i("HeartbeatRequest", "onHeartbeat()");
				}catch(Exception e){
					e.printStackTrace();
					Log.v("HeartbeatRequest", " HeartBeatTime Exception ", e);
					// A still-connected socket is treated as a passing failure, and the loop keeps
					// going.
					if(TraderApplication.getTrader().isTcpConnected()){
						continue;
					}
					// IS_RecoverEnable returns false in TraderSetting, so this branch runs
					// onReLogin and keeps looping. The recoverConnection path and the final break
					// that ends the thread are reached only when recovery is enabled.
					if(!TraderSetting.IS_RecoverEnable()){
						onReLogin();
						continue;
					}
					else if (TraderApplication.getTrader().recoverConnection()) {
						continue;
					}
					break;
				}
			}
		}
	};
	
	@Override
	public Handler getHandler() {
		return mHandler;
	}
	@Override
	public void setBindActivity(Activity activity) {
		mActivity = activity;
	}
	/**
	 * Handed out by onBind; each method delegates to the outer service instance.
	 */
	public class ServiceBinder extends Binder implements ITraderService{

		public void onReLogin() {
			TraderService.this.onReLogin();
		}
		@Override
		public Handler getHandler() {
			return TraderService.this.getHandler();
		}
		@Override
		public void setBindActivity(Activity activity) {
			TraderService.this.setBindActivity(activity);
		}
		
	}
}
