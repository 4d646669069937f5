/*
 * Installs one process-wide handler for uncaught exceptions that logs each crash and, in debug
 * mode, starts a bug report with the stack detail. setDefault keeps any earlier default handler
 * that is not this class, so the first crash can be passed on to it. A later crash, or a crash
 * when no earlier handler was kept, kills the process and exits with status 1.
 */
package com.zenviro.trader.activity;

import android.content.Context;
import android.os.Process;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.TraderTrace;

import java.lang.Thread.UncaughtExceptionHandler;

public class TraderUncaughtExceptionHandle implements UncaughtExceptionHandler {
	
	/**
	 * Set on the first delegation so a second crash goes straight to killing the process.
	 */
	private boolean _isUncaughtExceptionHappened = false;
	
	private UncaughtExceptionHandler oldHandler=null;
	
	private static TraderUncaughtExceptionHandle mTraderUncaughtExceptionHandle=null;
	private final Context myContext;
	
	public static void setDefault(Context context){
		// Reuses the single instance; the context from the first call is kept for every later
		// call.
		TraderUncaughtExceptionHandle traderExHandler=getInstance(context);
		UncaughtExceptionHandler temp=Thread.getDefaultUncaughtExceptionHandler();
		// Skips a handler that is already this class, so repeated setDefault calls never make the
		// handler delegate to itself.
		if(null!=temp && !(temp instanceof TraderUncaughtExceptionHandle)){
			traderExHandler.oldHandler=temp;
		}
		Thread.setDefaultUncaughtExceptionHandler(traderExHandler);
	}
	private static TraderUncaughtExceptionHandle getInstance(Context context){
		if(null==mTraderUncaughtExceptionHandle){
			mTraderUncaughtExceptionHandle=  new TraderUncaughtExceptionHandle(context);	
		}
		return mTraderUncaughtExceptionHandle;
	}
	TraderUncaughtExceptionHandle(Context context) {
		myContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		try {
			TraderLog.e("TraderUncaughtExceptionHandle", exception.getMessage(),exception);
			if(TraderSetting.IS_DEBUG())
			{
				// Only in debug mode is the detailed trace built and offered as a bug report
				// through the stored context.
				String messages=TraderTrace.getDetailMessage(exception.getMessage(),exception);
				final String title =  TraderFunc.getResString(R.string.UnCatchException) + TraderFunc.getResString(R.string.email_prepare);
				TraderFunc.onBugReport(title, messages, myContext);
			}

			endHandle(thread, exception);
		} catch (Throwable e) {
			// Even if logging or the bug report throws, the original crash still goes to
			// endHandle.
			endHandle(thread, exception);
			e.printStackTrace();
		}
	}

	// Passes the first crash on to the previous handler, otherwise kills the process
	private void endHandle(Thread thread ,Throwable exception){
		if(null!=oldHandler&&!_isUncaughtExceptionHappened){
			_isUncaughtExceptionHappened = true;
			oldHandler.uncaughtException(thread, exception);
		}
		else{
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}
}
