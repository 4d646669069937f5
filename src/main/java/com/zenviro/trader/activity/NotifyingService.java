/*
 * Runs a background thread while the service lives and the app is running in the foreground or
 * background, waking every 5 seconds. On the first pass with a logged-in account, it builds a
 * notice from the account code and server name, calls showNotification and sets the static
 * _is_notified flag. With no account, the service stops itself. onDestroy opens the condition
 * variable, which wakes the thread and ends its loop, and leaving the loop calls stopService,
 * which resets the flag.
 */
package com.zenviro.trader.activity;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.util.TraderFunc;

public class NotifyingService extends Service {
    private NotificationManager mNM;
    private static final String TAG = "NotifyingService";
    /**
     * Used only as the notification id passed to cancel.
     */
    public static int MOOD_NOTIFICATIONS = R.layout.header;
    /**
     * Static, so it is shared by every instance and survives the service; set_is_notified resets
     * it.
     */
    private static boolean _is_notified = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The run flag is set before the thread starts, so its loop condition holds on the first
        // check.
        mTaskRunable = true;
        Thread notifyingThread = new Thread(null, mTask, "NotifyingService");
        mCondition = new ConditionVariable(false);
        notifyingThread.start();
        Log.d(TAG, "## onCreate() finash");
    }

    @Override
    public void onDestroy() {
        // Opening the condition makes block return true in the thread, so the loop breaks at once
        // instead of waiting out its 5 second timeout. Clearing the flag also stops the loop at
        // its next check.
        mNM.cancel(MOOD_NOTIFICATIONS);
        mCondition.open();
        Log.d(TAG, "## onCreate() finash");
        mTaskRunable = false;
    }

    private void stopService() {
        // stopSelf leads the framework to destroy the service, which opens the condition.
        // Resetting the flag lets a later instance build the notice again.
        Log.d(TAG, "## stopService()");
        stopSelf();
        set_is_notified(this, false);
    }

    private boolean mTaskRunable;
    private ConditionVariable mCondition;

    private Runnable mTask = new Runnable() {

        public void run() {
            // The loop runs while the service wants it and the app is running; i counts the
            // passes, for logging only.
            for (int i = 0; mTaskRunable && (TraderFunc.isBackgroundRunning() || TraderFunc.isTopRunning()); i++) {
                if (!_is_notified) {
                    String notiifyInfo = TraderFunc.getResString(R.string.LoginedAt);
                    Account acount = TraderApplication.getTrader().getAccount();
                    // With no account or account code, the service is stopped, and the loop keeps
                    // waiting until onDestroy opens the condition.
                    if (TraderApplication.getTrader().getAccount() == null || MyStringHelper.isNullOrEmpty(acount.Code)) {
                        stopService();
                    } else {
                        // The LoginedAt resource is a format string that takes the account code
                        // and the selected server's text.
                        notiifyInfo = String.format(notiifyInfo, TraderApplication.getTrader().getAccount().Code, TraderSetting.getPathSetting().getServerText());
                        showNotification(TraderApplication.getTrader().getMobileApi().getLogoDrawableId(), notiifyInfo);
                        _is_notified = true;
                    }
                }
                // block waits up to 5000 ms and returns true only when the condition has been
                // opened, which only onDestroy does here.
                if (mCondition.block(5 * 1000)) {
                    break;
                }
                Log.d(TAG, "## mTask run() count = " + i);
            }
            stopService();
        }
    };

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Showing the notification is currently disabled.
    @Deprecated
    private void showNotification(int drawableId, String notiifyInfo) {
    }

    public static void set_is_notified(Context context, boolean is_notified) {
        // Static so that other components can clear the notice; it cancels the same id that
        // onDestroy cancels before it sets the shared flag.
        NotificationManager mg = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (mg != null) {
            mg.cancel(MOOD_NOTIFICATIONS);
        }
        _is_notified = is_notified;
    }
}
