/*
 * Tracks the app's open activities so they can all be closed together. It also carries one shared
 * object handed from the starting screen to the started one. Activities add and remove themselves,
 * and finish() closes every tracked activity except LoginActivity before emptying the list.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivityControl  {

	public final static String KEY_FLAG = "KeyFlag";
	public final static int FLAG_EXIT = 0;
	public final static int FLAG_START = 1; 
	public final static int FLAG_ERROR_STOP = 2; 
	
	/**
	 * Replaced by each startAct call, cleared by finish, and read back through getCObject.
	 */
	private Object mControlObject;
	
	private List<Activity> mActivityList = new ArrayList<Activity>();
	
	
	public ActivityControl(){
	}
	
	public void setControlObject(Object o){
		mControlObject = o;
	}
	
	public void startAct(Object c,Context context,Class<?> activityClass) {
		mControlObject = c;
		
		Intent intent = new Intent(context, activityClass);
		context.startActivity(intent);
	}
	
	public void startAct(Object c,Activity activity,Class<?> activityClass,int requestCode,int inAnim,int outAnim) {
		mControlObject = c;
		Intent intent = new Intent(activity, activityClass);
		activity.startActivityForResult(intent,requestCode);
		
		// The transition is overridden only when both animation ids are positive; 0 for either
		// keeps the default animation.
		if (inAnim > 0 && outAnim > 0)
		{
			activity.overridePendingTransition(inAnim, outAnim);
		}
	}
	
	public Object getCObject(){
		return mControlObject;
	}
	
	public void addActivity(Activity activity)
	{
		// Duplicates are ignored, so an activity appears at most once in the list.
		if (! mActivityList.contains(activity))
		{
			mActivityList.add(activity);
			Log.d("ActivityControl","ActivityControl.addActivity() " + activity);
		}
	}
	
	public void removeActivity(Activity activity)
	{
		if (mActivityList.contains(activity))
		{
			mActivityList.remove(activity);
			Log.d("ActivityControl","ActivityControl.removeActivity() " + activity);
		}
	}
	
	public void finish(){
		mControlObject = null;
		
		// Walks from the newest activity back to the oldest; a failure on one is logged and does
		// not stop the rest.
		for (int i = mActivityList.size()-1; i>=0; i--)
		{
			try
			{
				Activity activity = mActivityList.get(i);
				if (activity != null)
				{
					if (activity instanceof LoginActivity)
					{
						//keep this activity.
						Log.d("ActivityControl","ActivityControl.finish LoginActivity canceled");
					}
					else if(! activity.isFinishing())
					{
						activity.finish();
					}					
				}
			}
			catch (Throwable e)
			{
				Log.e("ActivityControl","ActivityControl.finish()",e);
			}

		}
		
		// The list is emptied including LoginActivity, which stays open but is no longer tracked.
		mActivityList.clear();
		Log.d("ActivityControl","ActivityControl.finish() ");
	}

	public enum AppRunState
	{
		TopRunning,
		BackgroundRunning
	}

}
