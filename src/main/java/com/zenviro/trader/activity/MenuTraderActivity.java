/*
 * Hosts the main trading screen inside a sliding side menu and connects it to the trader service,
 * app-wide broadcasts and the shared message manager. onCreate binds the service, registers the
 * broadcast receiver and message manager, and builds the menu fragment through
 * MenuTraderController. onStart installs the message callback and cancels any background logout
 * countdown; onStop removes that callback and pending handler messages; onDestroy unbinds
 * everything. Logout and exit call startLogout on a worker thread and post a result code to
 * mHandler, which does the navigation on the main thread. Disconnection signals from broadcasts
 * and from message-manager callbacks both go through startRelogin, whose lock and flag let the
 * disconnection handling run once per creation.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zenviro.trader.ITraderService;
import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderService;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.SignalContainer;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.AppControl;
import com.zenviro.trader.data.BVIManager;
import com.zenviro.trader.data.ChartDataManager;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDialogHelper;
import com.zenviro.trader.widget.MyToast;

public class MenuTraderActivity extends SlidingFragmentActivity implements BaseMessageManager.IHandlerOwner {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until the bind
     * completes and after the service goes away.
     */
    public ITraderService iTraderService;
    /**
     * Used here only in the service connection log lines.
     */
    public static final String SERVER_ACTION_NAME = "com.zenviro.trader.TraderService";
    String TAG = "MenuTraderActivity";
    private MenuTraderController mController;
    /**
     * Read and written only under mReloginLock in startRelogin; initOnCreate resets it so a
     * recreated activity can trigger relogin again.
     */
    private Boolean isReloginStarted = false;
    private final Object mReloginLock = new Object();
    /**
     * Guards registration so that unbind unregisters the receiver at most once even when it is
     * called from both startRelogin and onDestroy.
     */
    private boolean isReg = false;
    /**
     * Static, so one countdown is shared by every instance: the home-key path starts it and the
     * next onStart cancels it.
     */
    private static CountDownTimer _CountDown_Timer = null;
    private int mTitleRes;

    /**
     * Compared with DEVICE_HONEYCOMB (API level 11) to choose the older menu-key and
     * menu-visibility behaviour.
     */
    public static final int DEVICE_VERSION = Build.VERSION.SDK_INT;
    public static final int DEVICE_HONEYCOMB = 11;
    /**
     * Either created fresh or recovered from the fragment manager after a restore.
     */
    protected Fragment mMenuFrag;

    /**
     * The default constructor titles the screen with the app name.
     */
    public MenuTraderActivity() {
        this(R.string.app_name);
    }

    public MenuTraderActivity(int titleRes) {
        mTitleRes = titleRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "MenuTraderActivity onCreate()");
        TraderUncaughtExceptionHandle.setDefault(this);
        // Any Throwable from setup or NotifyLogin is logged and swallowed, so the activity can
        // stay up half-initialised with mController still null; later methods check mController
        // for that reason.
        try {
            initOnCreate(savedInstanceState);
            TraderApplication.getTrader().NotifyLogin();
        } catch (Throwable e) {
            TraderLog.e(TAG, "onCreate", e);
            e.printStackTrace();
        }
    }

    private void initOnCreate(Bundle savedInstanceState) {

        if (TraderFunc.checkAndResetLanguageIfNeed(this)) {
            Log.d(TAG, "been Reset Language");
        }
        MyTheme.checkAndResetData();
        // Reset on every create so a new instance is not blocked by an earlier relogin.
        isReloginStarted = false;
        setTitle(mTitleRes);
        registerMsgManger();
        registerBoradcastReceiver();

        // Bound through the application context, so unbindService in unbind must use the same
        // context, which it does.
        getApplicationContext().bindService(new Intent(this, TraderService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);

        setContentView(R.layout.content_frame);
        // The behind view supplies R.id.menu_frame, the container the menu fragment is placed into
        // below.
        setBehindContentView(R.layout.layout_menutype_menu_frame);
        mController = new MenuTraderController();
        mController.setActivity(this);

        // On a fresh start the fragment is created and added. After a restore the fragment manager
        // has already re-added it, so it is only looked up, which avoids a second copy in the
        // frame.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mMenuFrag = mController.createMenuListFragment();
            t.replace(R.id.menu_frame, mMenuFrag);
            t.commit();
        } else {
            mMenuFrag = (ListFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // No fade and no animation, so the menu simply slides in and out.
        sm.setFadeDegree(0.0f);
        sm.setAnimation(null);
        sm.setAnimationCacheEnabled(true);

        // With margin mode the menu opens only by swiping from the screen edge, not from anywhere
        // on the content.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mController.setSlidingMenu(sm);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Opens the first tab, position 0.
        mController.setCurrentFragment(0);
    }

    @Override
    public void onStart() {
        Log.i(TAG, "MenuTraderActivity onStart ...");

        // Without trader data the screen has nothing to show, so it finishes. super.onStart is
        // still called first because Android requires the super call in onStart.
        if (TraderApplication.getTrader().getTraderData() == null) {
            finish();
            super.onStart();
            return;
        }

        super.onStart();
        if (TraderFunc.checkAndResetLanguageIfNeed(this)) {
            Log.d(TAG, "been Reset Language");
        }
        TraderFunc.checkAccountAllStatus(this);
        TraderFunc.checkPriceAlertStatus(this, TraderApplication.getTrader().getAccount());
        // Shows the unread-message dialog once per instance; see isMessageReadStateChceked.
        checkMessageReadState();


        // Returning to the foreground clears the notified flag, stops the notifying service and
        // cancels the background logout countdown that the home-key path may have started.
        NotifyingService.set_is_notified(this, false);
        stopNotifyingService();
        canclLogoutCountDownTimer();
        // Re-adds the callback that onStop removed, so message-manager events reach this screen
        // only while it is started.
        setMessageHandler();
        TraderApplication.getTrader().getTraderData().getMessageManager().resetMessageHandleTimer();

        // Runs 100 ms later rather than directly; onStop drops the message if the activity stops
        // first.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HIDEOVERFLOW), 100);
        Log.i(TAG, "MenuTraderActivity onStart finish");
    }


    @Override
    public void onResume() {
        super.onResume();
        // There is no return here, so the method only goes on to log after finish.
        if (TraderApplication.getTrader().getTraderData() == null) {
            finish();
        }

        Log.i(TAG, "MenuTraderActivity onResume finish");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "MenuTraderActivity onConfigurationChanged() start...");
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "MenuTraderActivity onConfigurationChanged()");
        // mController is null if setup in onCreate failed. The offset is re-read so a dimension
        // that differs by configuration takes effect.
        if (mController != null) {
            mController.getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
        }
        if (TraderFunc.checkAndResetLanguageIfNeed(this)) {
            Log.d(TAG, "been Reset Language");
        }
        Log.i(TAG, "MenuTraderActivity onConfigurationChanged() end...");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ret records whether the item was handled here. An exception shows a toast, leaves ret as
        // it was, and the item then falls through to the superclass.
        boolean ret = false;
        try {
            // The home (up) button opens or closes the sliding menu.
            if (item.getItemId() == android.R.id.home) {
                toggle();
                ret = true;
            } else if (item.getItemId() == R.id.menu_exit) {
                onExit();
                ret = true;
            } else if (item.getItemId() == R.id.menu_counterParty) {
                mController.getCounterPartyChangeListener().onCounterPartyChangeClick();
                ret = true;
            } else if (item.getItemId() == R.id.menu_closeOrder) {
                mController.getMCCloseListener().onMultipleCloseOrderClick();
                ret = true;
            } else if (item.getItemId() == R.id.menu_clearWork) {
                mController.getWorkClearListener().doClear();
                ret = true;
            } else if (item.getItemId() == R.id.menu_delivery) {
                mController.getPhysicalDeliveryListener().onMultipleDeliveryClick();
                ret = true;
            } else if (item.getItemId() == R.id.menu_updateChart) {
                // If trader data is gone this throws, and the catch below turns that into a toast.
                ChartDataManager chart = TraderApplication.getTrader().getTraderData().getChartDataManager();
                chart.update();
                ret = true;
            }

        } catch (Exception e) {
            String msg = "onOptionsItemSelected: Error Occured";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            TraderLog.e(TAG, msg, e);
        }

        // Unknown ids, and items whose handler threw before ret was set, go to the superclass.
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public MenuTraderController getController() {
        return mController;
    }

    /**
     * Sets visibility per item. In the non-default style without the old head title, every item is
     * hidden except exit on pre-Honeycomb devices. Otherwise visibility depends on the current tab
     * ID: close order on tab 3, and on tab 2 unless child position is 1; clear work on tab 4;
     * delivery on tab 2 child 0; update chart on tab 7; counter party on tab 1 when enabled.
     * Example: tab 2 with child 0 shows both close order and delivery, and with child 1 it shows
     * neither.
     */
    private void reSetMenuItems(Menu menu) {
        int i = 0;
        // A null menu skips the loop entirely.
        for (i = 0; menu != null && i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            // Looked up by the controller's current position, so that position must be a valid
            // index into mTabs.
            MenuTraderController.MenuTabInfo menuTabInfo = mController.mTabs.get(mController.getCurrentPosition());
            if (!TraderSetting.IsDefaultStyle() && !MyTheme.isUseOldHeadTitleStyle()) {
                if (DEVICE_VERSION < DEVICE_HONEYCOMB) {
                    item.setVisible(item.getItemId() == R.id.menu_exit);
                } else {
                    item.setVisible(false);
                }
            } else {
                if (item.getItemId() == R.id.menu_closeOrder) {
                    if (menuTabInfo.ID == 3) {
                        item.setVisible(true);
                    } else if (menuTabInfo.ID == 2) {
                        item.setVisible(menuTabInfo.getChildPos() != 1);
                    } else {
                        item.setVisible(false);
                    }
                } else if (item.getItemId() == R.id.menu_clearWork) {
                    if (menuTabInfo.ID == 4) {
                        item.setVisible(true);
                    } else {
                        item.setVisible(false);
                    }
                } else if (item.getItemId() == R.id.menu_delivery) {
                    if (menuTabInfo.ID == 2) {
                        item.setVisible(menuTabInfo.getChildPos() == 0);
                    } else {
                        item.setVisible(false);
                    }
                } else if (item.getItemId() == R.id.menu_updateChart) {
                    if (menuTabInfo.ID == 7) {
                        item.setVisible(true);
                    } else {
                        item.setVisible(false);
                    }
                } else if (item.getItemId() == R.id.menu_counterParty) {
                    if (menuTabInfo.ID == 1) {
                        item.setVisible(TraderSetting.isCounterPartyEnable());
                    } else {
                        item.setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so visibility follows the tab shown at that
        // moment.
        boolean ret = super.onPrepareOptionsMenu(menu);
        reSetMenuItems(menu);
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        // The two branches differ only in the menu resource. Both store the menu in the
        // controller, which getMenuItem depends on.
        if ((TraderSetting.IsDefaultStyle()) || MyTheme.isUseOldHeadTitleStyle()) {
            getSupportMenuInflater().inflate(R.menu.acitivity_mainmenu, menu1);
            mController.setMenu(menu1);
            reSetMenuItems(menu1);

        } else {
            getSupportMenuInflater().inflate(R.menu.acitivity_mainmenu2, menu1);
            mController.setMenu(menu1);
            reSetMenuItems(menu1);
        }

        return true;
    }

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        // Cancels any "please wait" feedback and detaches the message callback while the screen is
        // hidden.
        TaskFeedback.getInstance(1, this).cancel();
        this.removeMessageHandler();

        // Drops every pending message, including MSG_HIDEOVERFLOW and any logout or exit result
        // the worker threads posted while the activity was stopping.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestory()");
        // Unbinds before super.onDestroy. The message timer is cancelled only while trader data
        // still exists, because the call chain needs it.
        unbind();
        super.onDestroy();
        if (TraderApplication.getTrader().getTraderData() != null) {
            TraderApplication.getTrader().getTraderData().getMessageManager().canclMessageHandleTimer();
        }
        stopNotifyingService();
        TraderApplication.getTrader().getActCtl().finish();
    }

    private void unbind() {
        Log.d(TAG, "unbind()");
        // serviceConnection is nulled after unbinding so that a second call does not unbind again,
        // which Android rejects with IllegalArgumentException.
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }

        // The flag is cleared before unregistering, which keeps the same single-call rule for the
        // receiver.
        if (isReg) {
            Log.d(TAG, "onDestroy() unregisterReceiver");
            isReg = false;
            unregisterReceiver(mBroadcastReceiver);
        }

        // mMessageManger is not cleared here, so UnRegister runs on every call to unbind.
        if (mMessageManger != null) {
            mMessageManger.UnRegister();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is always consumed. With the menu open it goes to the superclass; otherwise the
        // exit confirmation is shown.
        if (!ret && keyCode == KeyEvent.KEYCODE_BACK) {
            if (mController != null && mController.getSlidingMenu().isMenuShowing()) {
                super.onKeyDown(keyCode, event);
                ret = true;
            } else {
                showExitDialog();
                ret = true;
            }
        }
        // Before Honeycomb, key code 82 (KEYCODE_MENU) opens the options menu, but only for an
        // ACTION_UP event.
        if (DEVICE_VERSION < DEVICE_HONEYCOMB) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == 82) {
                    openOptionsMenu();
                    ret = true;
                }
            }
        }
        if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void showExitDialog() {
        AlertDialog mAlertDialog = null;
        // The confirm label sits on the negative button and calls onExit; Cancel sits on the
        // positive button and only dismisses the dialog.
        mAlertDialog = new AlertDialog.Builder(MenuTraderActivity.this).setTitle(R.string.ConfirmPlacing_Title)
                .setMessage(R.string.AreYouSoureToExit)
                .setNegativeButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        onExit();
                    }
                })
                .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();
        mAlertDialog.show();
    }

    /**
     * Entry point for the logout button; passes true so waiting feedback is shown and later
     * cancelled.
     */
    public void onLoginoutClick() {
        logoutStart(true);
    }

    /**
     * After a button logout only the waiting feedback is cancelled. In the forced path endLogout
     * is called instead. Both then open LoginActivity and finish this screen.
     */
    private void logoutAndFinish(boolean isLogoutBtnClick) {
        if (isLogoutBtnClick) {
            TaskFeedback.getInstance(1, this).cancel();
        } else {
            TraderApplication.getTrader().endLogout();
        }
        Intent intent = new Intent(TraderApplication.getTrader().mAppContext, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the BVI default data, sets app state 3 and runs startLogout on a new thread. The
     * result posts MSG_LOGOUT or MSG_LOGOUTFAILED with the flag boxed in obj. Both codes lead to
     * logoutAndFinish, so the user reaches the login screen even if startLogout throws.
     */
    final void logoutStart(final boolean isLogoutBtnClick)
    {
        Log.i(TAG, "## logoutStart() START");
        BVIManager._Def.Clear();
        if (isLogoutBtnClick) {
            TaskFeedback.getInstance(1, this).start(getString(R.string.str_please_wait));
        }
        AppControl.setAppState(3);
        Runnable logoutRequestRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    TraderApplication.getTrader().startLogout(MenuTraderActivity.this);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGOUT, isLogoutBtnClick));
                    Log.i(TAG, "## logoutRequestRunnable() MSG_LOGOUT");
                } catch (Exception e) {
                    Log.e(TAG, "## logoutRequestRunnable() MSG_LOGOUTFAILED", e);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGOUTFAILED, isLogoutBtnClick));
                }
            }
        };
        // Each call starts its own thread; nothing stops two logouts from running at once.
        Thread th = new Thread(logoutRequestRunnable);
        th.start();
    }

    private void exit() {
        // Finishes this screen before asking the application to exit.
        finish();
        Log.i(TAG, "## exitApp()");
        TraderApplication.getTrader().exitApp(MenuTraderActivity.this);
    }

    /**
     * The lock covers only starting the thread, which keeps running after the method returns. App
     * state becomes 1, and success or failure both end in exit(). Waiting feedback is shown only
     * in debug builds.
     */
    private synchronized void onExit() {

        if (TraderSetting.IS_DEBUG()) {
            TaskFeedback.getInstance(1, this).start(getString(R.string.str_please_wait));
        }
        AppControl.setAppState(1);
        Runnable exitRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    TraderApplication.getTrader().startLogout(MenuTraderActivity.this);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_EXITAPP));
                    Log.i(TAG, "## onExit() MSG_EXITAPP");
                } catch (Throwable e) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_EXITAPPFAILED));
                    Log.e(TAG, "## onExit() MSG_EXITAPPFAILED");
                }
            }
        };

        Thread th = new Thread(exitRunnable);
        th.start();
    }

    final void startRelogin() {
        // Only the first call after a create reports the disconnection to onDisconnection. Every
        // call still sets the flag and unbinds, and repeated unbinds are harmless because of the
        // guards in unbind.
        synchronized (mReloginLock) {
            if (!isReloginStarted) {
                Log.d(TAG, " startRelogin () start");
                TraderApplication.getTrader().onDisconnection(this);
            }
            isReloginStarted = true;
            unbind();
        }
    }

    /**
     * Rebuilds the menu tabs and refreshes their adapter. Failures are only printed, so a bad tab
     * set leaves the old list showing.
     */
    final void notifyMEnuTabChanged() {
        try {
            this.mController.updataSlimMenuTabs();
            mController.getMenuListAdapter().notifyDataSetChanged();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    final void notifyAccountAlertLevelChanged() {
        Account account = TraderApplication.getTrader().mTraderData.getAccount();
        // A positive alert level shows a dialog with the account code formatted into the margin
        // message; zero or less does nothing.
        if (account.getAlertLevel() > 0) {
            String messsage = String.format(this.getResources().getString(R.string.AccountMarginNotify), account.Code) + "\n";
            MyDialogHelper.showNotifyDialog(this, messsage);
        }
    }

    /**
     * Handles the app broadcasts registered in registerBoradcastReceiver. It locks the receiving
     * context, which is this activity, so it is serialised with other code that locks the
     * activity.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        final String SYSTEM_REASON = "reason";
        final String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (context) {
                if (intent.getAction().equals(TraderPreferences.ACTION_NAME_CONNECTIVITY_CHANGE)) {
                    // Loss of connectivity triggers relogin only when recovery is disabled; with
                    // recovery enabled the broadcast is ignored here.
                    if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                        Log.d(TAG, " ConnectivityManager.EXTRA_NO_CONNECTIVITY ");
                        if (!TraderSetting.IS_RecoverEnable()) {
                            startRelogin();
                        }
                    }

                } else if (intent.getAction().equals(TraderPreferences.ACTION_NAME_DISCONNECTION)) {

                    Log.d(TAG, " TraderPreferences.ACTION_NAME_DISCONNECTION ");
                    startRelogin();
                } else if (intent.getAction().equals(TraderPreferences.ACTION_NAME_NOTIFY)) {
                    TraderApplication.getTrader().showNotifyMsg(MenuTraderActivity.this);

                } else if (intent.getAction().equals(TraderPreferences.ACTION_NAME_CHATMESSAGE)) {
                    // With unread messages, shows the in-app dialog and, if chat notification is
                    // enabled, also raises a notification with the same text.
                    int unReadMessageCount = TraderApplication.getTrader().mTraderData.getAccount().getUnReadMessageCount();
                    if (unReadMessageCount > 0) {
                        String title = String.format(TraderFunc.getResString(R.string.YouHaveMessageUnRead), unReadMessageCount);
                        showUnreadMessageContent(title);
                        if (!MyStringHelper.isNullOrEmpty(title) && TraderSetting.isChatMessageNotifyEnable()) {
                            TraderFunc.doMessageNotify(MenuTraderActivity.this, getString(R.string.Chat_HasNewMessage) + " " + title);
                        }
                    }
                } else if (intent.getAction().equals(TraderPreferences.ACTION_NAME_PRICEALERTHIT)) {
                    Log.d("checkPriceAlertStatus", "onReceive ACTION_NAME_PRICEALERTHIT");
                    TraderFunc.checkPriceAlertStatus(MenuTraderActivity.this, TraderApplication.getTrader().getAccount());

                } else if (intent.getAction().equals(TraderPreferences.ACTION_NAME_NEEDRELOGIN)) {
                    Toast.makeText(MenuTraderActivity.this, R.string.logout_for_safe, Toast.LENGTH_SHORT).show();
                    logoutStart(false);
                } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    // Handled only while auto-logout is on; the setting is checked again here
                    // because it may have changed since registration.
                    if (TraderSetting.Is_AutoLogoutEnable()) {
                        String reason = intent.getStringExtra(SYSTEM_REASON);
                        if (reason != null) {
                            // The "homekey" reason marks a Home press. That starts the notifying
                            // service and the idle logout countdown; other reasons, such as recent
                            // apps, are ignored.
                            if (reason.equals(SYSTEM_HOME_KEY)) {
                                startNotifyingService();
                                startLogoutCountDownTimer();
                                Log.d(TAG, SYSTEM_HOME_KEY);
                            }
                        }
                    }
                } else if (intent.getAction().equals(TraderPreferences.ACTION_NAME_INSTRUMENTSET)) {
                    notifyMEnuTabChanged();
                } else if (intent.getAction().equals(TraderPreferences.ACTION_NAME_ALERTLEVEL)) {
                    notifyAccountAlertLevelChanged();
                }
            }
        }

    };


    /**
     * The message-manager handler for this activity. isFinished reports the owner as done when it
     * is null, destroyed (isDestroyed exists only from API 17) or finishing.
     */
    public static class MenuTraderActivityHandler extends BaseMessageManager.MyBaseHandler<MenuTraderActivity> {

        public MenuTraderActivityHandler(MenuTraderActivity owner) {
            super(owner);
        }

        @Override
        @SuppressLint("NewApi")
        public boolean isFinished() {
            MenuTraderActivity theActivity = mOwner.get();
            return theActivity == null
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && theActivity.isDestroyed())
                    || theActivity.isFinishing();
        }

    }

    /**
     * Created as a field on the main thread, so it runs on the main looper; the worker threads
     * post their results here so navigation happens on the UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGOUT:
                case MSG_LOGOUTFAILED:
                    // A missing obj is treated as false, which is the forced-logout path.
                    logoutAndFinish(msg.obj == null ? false : (Boolean) msg.obj);
                    break;
                case MSG_EXITAPP:
                case MSG_EXITAPPFAILED:
                    exit();
                    break;
                case MSG_HIDEOVERFLOW:
                    mController.hideOverFlow();
                    break;
            }
        }
    };

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service returns a binder that implements ITraderService, which
            // holds only for a service in the same process.
            iTraderService = (ITraderService) service;
            iTraderService.setBindActivity(MenuTraderActivity.this);

            Log.v(TAG, "on serivce connected, " + SERVER_ACTION_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iTraderService = null;
            Log.v(TAG, "on serivce onServiceDisconnected, " + SERVER_ACTION_NAME);
        }
    };

    /**
     * At most one unread-message dialog is kept; showUnreadMessageContent closes the old one
     * before showing a new one.
     */
    private android.app.AlertDialog newMessageDialog;

    /**
     * Returns the last index whose tab ID matches, or -1. Example: tab IDs [1, 8, 3] with
     * menuItemID 8 give 1.
     */
    private int getMenuPosition(int menuItemID) {
        int position = -1;
        for (int i = 0; i < mController.mTabs.size(); i++) {
            if (menuItemID == mController.mTabs.get(i).ID) {
                position = i;
            }
        }
        return position;
    }

    public MenuItem getMenuItem(int menuResId) {
        // Valid only after onCreateOptionsMenu has stored the menu in the controller.
        return mController.getMenu().findItem(menuResId);
    }

    /**
     * Locks the activity so broadcast and message paths cannot stack dialogs. The dialog is shown
     * only when a tab with ID 8 exists, and its read button switches to the position captured when
     * the dialog was built.
     */
    final void showUnreadMessageContent(String msgeContent) {
        synchronized (this) {
            try {
                if (newMessageDialog != null && newMessageDialog.isShowing()) {
                    newMessageDialog.cancel();
                    newMessageDialog = null;
                }
            } catch (Exception e) {
                Log.e("MY_DEBUG", "showUnreadMessageContent", e);
            }

            try {
                // position of the message tab
                final int position = getMenuPosition(8);
                if (position >= 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.NewMessage);
                    builder.setMessage(msgeContent);
                    builder.setPositiveButton(R.string.Cancel, null);

                    builder.setNegativeButton(R.string.ClickToReadNew, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mController.setCurrentFragment(position);
                        }
                    });
                    newMessageDialog = builder.create();
                    newMessageDialog.show();

                    Log.d("MY_DEBUG", "showUnreadMessageContent success" + msgeContent);
                }
            } catch (Exception e) {
                Log.e("MY_DEBUG", "showUnreadMessageContent", e);
            }
        }
    }

    /**
     * Set after the first check so later onStart calls do not show the dialog again; a dialog from
     * a broadcast or message still appears.
     */
    private boolean isMessageReadStateChceked = false;

    private void checkMessageReadState() {
        if (!isMessageReadStateChceked) {
            int unReadMessageCount = TraderApplication.getTrader().mTraderData.getAccount().getUnReadMessageCount();
            if (unReadMessageCount > 0) {
                String title = String.format(TraderFunc.getResString(R.string.YouHaveMessageUnRead), unReadMessageCount);
                showUnreadMessageContent(title);
            }
            isMessageReadStateChceked = true;
        }
    }

    /**
     * Result codes the worker threads post to mHandler.
     */
    public final int MSG_LOGOUT = 101;
    public final int MSG_LOGOUTFAILED = 102;
    public final int MSG_EXITAPP = 103;
    public final int MSG_EXITAPPFAILED = 104;
    public final int MSG_HIDEOVERFLOW = 105;

    private MenuTraderActivityHandler mMenuTraderActivityHandler = null;
    private final String mMainHandlerCallBackKey = "MenuTraderActivityCallBackKey";
    /**
     * Registered and removed under mMainHandlerCallBackKey. Its branches match the broadcast
     * receiver: disconnection relogin, idle-timeout logout, notify, unread chat, price alert,
     * forced logout, tab refresh and alert level, plus a recovery prompt.
     */
    BaseMessageManager.MyMessagehandlerCallback mainHandlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, mMainHandlerCallBackKey) {
        public void handleMessage(Message msg) {
            int msgWhat = msg.what;

            if (msgWhat == 10006) {
                Log.d(MenuTraderActivity.this.TAG, " MessageWhat.MSG_DISCONNECTION ");
                startRelogin();
            } else if (msgWhat == 10020) {
                Log.d(MenuTraderActivity.this.TAG, " MessageWhat.MSG_USERACTIONTIMEOUT ");
                TraderApplication.getTrader().loginOutForActionTimeout(MenuTraderActivity.this);
            } else if (msgWhat == 10007) {
                TraderApplication.getTrader().showNotifyMsg(MenuTraderActivity.this);
            } else if (msgWhat == 10009) {
                int unReadMessageCount = TraderApplication.getTrader().mTraderData.getAccount().getUnReadMessageCount();
                if (unReadMessageCount > 0) {
                    String title = String.format(TraderFunc.getResString(R.string.YouHaveMessageUnRead), unReadMessageCount);
                    showUnreadMessageContent(title);
                }
            } else if (msgWhat == 10012) {
                Log.d("checkPriceAlertStatus", "onReceive ACTION_NAME_PRICEALERTHIT");
                TraderFunc.checkPriceAlertStatus(MenuTraderActivity.this, TraderApplication.getTrader().getAccount());

            } else if (msgWhat == 10013) {
                Toast.makeText(MenuTraderActivity.this, R.string.logout_for_safe, Toast.LENGTH_SHORT).show();
                logoutStart(false);
            } else if (msgWhat == 10005) {
                notifyMEnuTabChanged();
            } else if (msgWhat == 10016) {
                notifyAccountAlertLevelChanged();
            } else if (msgWhat == 10019) {
                // The recovery code notifies all signal objects and shows the prompt only when
                // recovery is enabled.
                if (TraderSetting.IS_RecoverEnable()) {
                    SignalContainer.Default.NotifyAllSignalObject();
                    MyToast.makeTextWithIcon(MenuTraderActivity.this, R.string.recover_prompt, Toast.LENGTH_LONG).show();
                }

            }
        }
    };


    private BaseMessageManager.MyMessageManger mMessageManger = null;

    /**
     * Must run before setMessageHandler, because addMessagehandlerCallback returns false while
     * mMessageManger is null. onCreate calls this and onStart installs the callback.
     */
    private void registerMsgManger() {
        mMenuTraderActivityHandler = new MenuTraderActivityHandler(this);
        mMessageManger = new BaseMessageManager.MyMessageManger(mMenuTraderActivityHandler);
        mMessageManger.RegisterToMessageManager();
    }

    /**
     * Registers these codes together with the callback; a new branch in mainHandlerCallBack needs
     * its code added to this list.
     */
    private void setMessageHandler() {
        addMessagehandlerCallback(mainHandlerCallBack,
                10006,
                10007,
                10009,
                10012,
                10013,
                10005,
                10016,
                10019,
                10020);
    }

    private void removeMessageHandler() {
        removeMessagehandlerCallback(mMainHandlerCallBackKey);
    }

    @Override
    public Handler getBaseHandler() {
        return mMenuTraderActivityHandler;
    }

    @Override
    public BaseMessageManager.MyMessageManger getMessageManger() {
        return mMessageManger;
    }

    @Override
    public void handleBaseMessage(Message msg) {
        // Does nothing until the manager has been created in registerMsgManger.
        if (mMessageManger != null)
            mMessageManger.handleBaseMessage(msg);
    }

    @Override
    public boolean addMessagehandlerCallback(BaseMessageManager.MyMessagehandlerCallback callBack, Integer... messageWhats) {
        // The codes are added before the callback, and the result reflects only adding the
        // callback.
        if (callBack == null || mMessageManger == null) return false;
        mMessageManger.addMessages(messageWhats);
        return mMessageManger.addMsgCallBack(callBack.getKey(), callBack);
    }

    @Override
    public boolean removeMessagehandlerCallback(String key) {
        if (mMessageManger == null) return false;
        mMessageManger.removeMsgCallBack(key);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every ACTION_DOWN, after normal dispatch, records user activity in the message manager,
        // which resets the idle-timeout clock.
        boolean ret = super.dispatchTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                TraderApplication.getTrader().getTraderData().getMessageManager().updateLastUserActionTime();
                break;
            default:
                break;
        }
        return ret;
    }

    private void registerBoradcastReceiver() {
        if (!isReg) {
            Log.d("MY_TEST", "## registerBaseReceiver");
            isReg = true;
            IntentFilter myIntentFilter = new IntentFilter();

            myIntentFilter.addAction(TraderPreferences.ACTION_NAME_DISCONNECTION);
            myIntentFilter.addAction(TraderPreferences.ACTION_NAME_NOTIFY);
            myIntentFilter.addAction(TraderPreferences.ACTION_NAME_CHATMESSAGE);
            myIntentFilter.addAction(TraderPreferences.ACTION_NAME_PRICEALERTHIT);
            myIntentFilter.addAction(TraderPreferences.ACTION_NAME_NEEDRELOGIN);
            myIntentFilter.addAction(TraderPreferences.ACTION_NAME_INSTRUMENTSET);
            // The close-system-dialogs action, used to detect Home, is registered only when
            // auto-logout is enabled at creation time.
            if (TraderSetting.Is_AutoLogoutEnable()) {
                myIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            }
            myIntentFilter.addAction(TraderPreferences.ACTION_NAME_CONNECTIVITY_CHANGE);
            myIntentFilter.addAction(TraderPreferences.ACTION_NAME_ALERTLEVEL);
            registerReceiver(mBroadcastReceiver, myIntentFilter);
            Log.i(TAG, "registerBoradcastReceiver()");
        }
    }


    private void startNotifyingService() {
        // The service starts only when TraderFunc reports the app running on top or in the
        // background.
        if (TraderFunc.isTopRunning() || TraderFunc.isBackgroundRunning())
            startService(new Intent(MenuTraderActivity.this, NotifyingService.class));
    }

    private void stopNotifyingService() {
        stopService(new Intent(MenuTraderActivity.this, NotifyingService.class));
    }

    private void startLogoutCountDownTimer() {

        synchronized (this) {
            // Cancels any earlier countdown so that repeated Home presses restart the wait instead
            // of running two timers.
            if (_CountDown_Timer != null) _CountDown_Timer.cancel();

            // The idle timeout is in minutes; for example, 5 gives 5 × 60 × 1000 = 300000 ms, with
            // a log tick each second. Zero or less starts no timer.
            long time_Logout = TraderApplication.getTrader().getSettings().getTraderIdleTimeout() * 60 * 1000;


            if (time_Logout > 0) {
                _CountDown_Timer = new CountDownTimer(time_Logout, 1000) {
                    public void onTick(long millisUntilFinished) {
                        Log.i(TAG, "seconds remaining of Logout : " + millisUntilFinished / 1000 + " S");
                    }

                    public void onFinish() {
                        TraderLog.w(TAG, "TraderApplication.getTrader().loginOutForActionTimeout(MenuTraderActivity.this)");
                        // When the countdown ends, the user is logged out with the
                        // background-timeout logout type.
                        TraderApplication.getTrader().loginOutForActionTimeout(MenuTraderActivity.this, TraderEnums.LogoutTypes.LogoutForBackgroundTimeout);
                    }
                };
                _CountDown_Timer.start();
            }
        }
    }

    /**
     * Not synchronised, unlike startLogoutCountDownTimer; onStart calls it on the main thread.
     */
    private void canclLogoutCountDownTimer() {
        if (_CountDown_Timer != null) {
            _CountDown_Timer.cancel();
            _CountDown_Timer = null;
        }
    }

}
