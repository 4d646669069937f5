/*
 * Static helpers for the trader app: resource and preference lookups, unit and color conversion,
 * device and process state checks, screen transitions, notifications, share and bug-report
 * intents, and the start-up account checks that raise dialogs. Several helpers fall back to the
 * application context held by TraderApplication when given a null context, so they can run outside
 * an Activity. checkAccountAllStatus runs its checks in a fixed order (expiry, margin alert level,
 * interest-free orders, password expiry), and each check is gated by a checked flag, so its dialog
 * is not raised again while that flag stays set. checkPriceAlertStatus and
 * checkInterestFreeDayStatus both synchronize on the Account they are given. Local values live in
 * the private preference file opened by getSharedPreferences, which writeShareKey and
 * getSharedPreferenceString both read or write.
 */
package com.zenviro.trader.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RemoteViews;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.activity.InterestFreeOrderAlertFragment;
import com.zenviro.trader.activity.PlaceChartShow;
import com.zenviro.trader.activity.PriceAlertController;
import com.zenviro.trader.activity.PriceAlertFragment;
import com.zenviro.trader.activity.TabSettingPassword;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.ChartDataManager;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.language.LanguageSettings;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.PasswordValidInfo;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.widget.MyDialogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 交易常用方法.
 */
@SuppressWarnings({"deprecation"})
public class TraderFunc {
    // Log tag used by the process-state, messaging and sharing helpers below.
    public static final String TAG = "TraderFunc";

    /**
     * 获取 Application Context 中的字符串.
     *
     * @param id 字符串ID
     * @return 字符串
     */
    public static String getResString(int id) {
        // Resolved through the application context, so the string follows the app-wide
        // configuration rather than any single Activity's.
        return TraderApplication.getTrader().mAppContext.getString(id);
    }

    /**
     * 获取 Application Context 中的 String 数组.
     *
     * @param id 字符串ID
     * @return String 数组
     */
    public static String[] getResArray(int id) {
        // Uses the same application context as getResString, so it needs no Activity and must not
        // be called before TraderApplication has set mAppContext.
        return TraderApplication.getTrader().mAppContext
                .getResources().getStringArray(id);
    }

    /**
     * 判断是否是 null 或 空.
     *
     * @param value 字符串
     * @return boolean
     */
    public static boolean StringIsNullOrEmpty(String value) {
        return MyStringHelper.isNullOrEmpty(value);
    }

    /**
     * 获取安卓系统的 API 级别.
     *
     * @return int 整数
     */
    public static int getAndroidBuildApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * 获取设备屏幕大小.
     *
     * @param width 是否为获取宽度
     * @return 宽度或高度
     */
    public int getWindowSize(boolean width) {
        // This is an instance method, so a caller needs a TraderFunc object; the display is looked
        // up from the application context each call.
        WindowManager wm = (WindowManager) TraderApplication.getTrader()
                .mAppContext.getSystemService(Context.WINDOW_SERVICE);

        // The default display reports its size for the current rotation, so width and height swap
        // when the device turns.
        int iw = wm.getDefaultDisplay().getWidth();
        int ih = wm.getDefaultDisplay().getHeight();

        return width ? iw : ih;
    }

    /**
     * 当前设备是否是 Pad.
     *
     * @param context 上下文
     * @return 是/否
     */
    public static boolean isPadDevices(Context context) {
        boolean isPad;

        // 屏幕宽度
        float screenWidth = context.getResources()
                .getDisplayMetrics().widthPixels;

        // 屏幕高度
        float screenHeight = context.getResources()
                .getDisplayMetrics().heightPixels;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Pixels divided by dots per inch give inches on each axis, and Pythagoras gives the
        // diagonal; for example 1080x1920 at 400 dpi gives 2.7 and 4.8 inches, sqrt(7.29 + 23.04)
        // ≈ 5.5, so that device is not treated as a pad.
        double screenDiagonal = Math.sqrt(Math.pow(screenWidth / dm.xdpi, 2.0)
                + Math.pow(screenHeight / dm.ydpi, 2.0));

        Log.i("MY_TEST", "screenInches = " + screenDiagonal);

        // Any diagonal strictly above 6.8 inches counts as a pad.
        isPad = (screenDiagonal > 6.8);

        return isPad;
    }

    /**
     * 取得设备SDK版本.
     *
     * @return 版本号
     */
    public static int getDevicesSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * 按指定的单位将值转换为像素值。
     *
     * @param typedValueUnit Sp px dp Mm px In
     * @param valueOfOut     要转换的值
     */
    public static float getRawSize(Context context, int typedValueUnit,
                                   float valueOfOut) {
        // A null context falls back to the application context so callers without an Activity can
        // still convert sizes.
        Context tmpContext = (context == null) ? TraderApplication.getTrader()
                .mAppContext : context;

        Resources res = tmpContext.getResources();

        // The result is an unrounded float; for example COMPLEX_UNIT_DIP with 16 at density 2.0
        // gives 32.0.
        return TypedValue.applyDimension(typedValueUnit, valueOfOut, res.getDisplayMetrics());
    }

    /**
     * 将dp值得单位转换为手机对应dpi的值。
     */
    public static float getRawSizeOfDIP(Context context, float valueOfDip) {
        // Thin wrapper that fixes the unit to dip and keeps the float result, unlike dip2px which
        // rounds to an int.
        return getRawSize(context, TypedValue.COMPLEX_UNIT_DIP, valueOfDip);
    }

    /**
     * 将dip或dp值转换为px值。
     */
    public static int dip2px(Context context, float dpValue) {
        Context tmpContext = (context == null) ? TraderApplication.getTrader()
                .mAppContext : context;

        float scale = tmpContext.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10.3 dp at
        // density 2.0 gives 20.6 + 0.5 = 21.1, cast to 21.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 将px值转换为dip或dp值,保证尺寸大小不变.
     */
    public static int px2dip(Context context, float pxValue) {
        Context tmpContext = (context == null) ? TraderApplication.getTrader()
                .mAppContext : context;

        final float scale = tmpContext.getResources().getDisplayMetrics().density;

        // Inverse of dip2px with the same rounding: 45 px at density 3.0 gives 15.0 + 0.5 = 15.5,
        // cast to 15.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 获取当前屏幕是否是横屏. (默认处理）
     *
     * @return boolean
     */
    public static boolean isScreenLand(Context context) {
        // Returns true only for landscape; portrait and any other orientation value yield false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true
                : context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? false
                : false;
    }

    /**
     * 指定格式格式化 Date.
     *
     * @param date   Date
     * @param mStyle 指定格式
     * @return 字符串
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTime(Date date, String mStyle) {
        // Locale.CHINA fixes month and weekday names and digits, so output does not change with
        // the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(mStyle, Locale.CHINA);
        return sdf.format(date);
    }

    // Parses date with pattern mStyle under Locale.CHINA; on a ParseException the stack trace is
    // printed and null is returned, so callers must check for null.
    public static Date getDate(String mStyle, String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(mStyle, Locale.CHINA);
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    // 写入 共享数据值.
    public static void writeShareKey(Context context, String mKey, Object obj) {
        // Writes into the shared fUserLocalInfo file, the same one getSharedPreferences and
        // getSharedPreferenceString read.
        SharedPreferences mySharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // Integers and booleans keep their type; every other object is stored as its toString
        // text, so it must be read back with getString.
        if (obj instanceof Integer) {
            editor.putInt(mKey, (Integer) obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(mKey, (Boolean) obj);
        } else {
            editor.putString(mKey, obj.toString());
        }
        // commit writes synchronously on the calling thread and blocks until the file is saved.
        editor.commit();
    }

    /**
     * 设置皮肤类型.
     */
    public static void setThemes(Context context) {
    }

    /**
     * 判断程序是否在后台运行
     */
    public static boolean isBackgroundRunning() {
        // Uses the application context so the check works without an Activity.
        Context context = TraderApplication.getTrader().mAppContext;
        String packageName = context.getPackageName();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        if (activityManager == null) {
            return false;
        }

        // The first process whose name starts with the package name decides the answer; later
        // matches are not looked at.
        for (ActivityManager.RunningAppProcessInfo process : activityManager
                .getRunningAppProcesses()) {
            if (process.processName.startsWith(packageName)) {
                // 只有前台或可见状态才算不在后台
                boolean isBackground = !(process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                        && (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE));
                // A locked keyguard also counts as background, even if the app's process is in the
                // foreground.
                boolean isLockedState = keyguardManager
                        .inKeyguardRestrictedInputMode();
                if (isBackground || isLockedState) {
                    Log.d(TAG, "isBackgroundRunning");
                    return true;
                } else {
                    Log.d(TAG, " # ! isBackgroundRunning");
                    return false;
                }
            }
        }
        // No process of this package was found in the running list, which is reported as not in
        // the background.
        Log.d(TAG, " # ! isBackgroundRunning");
        return false;
    }

    /**
     * 程序是否在最前端.
     *
     * @param context     上下文
     * @param packagename 包名
     * @param activityName Activity 类名
     * @return 是否在最前端
     */
    public static boolean isTopRunning(Context context, String packagename,
                                       String activityName) {
        boolean isTopForce = false;

        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first entry, the task at the front, is used.
        List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(2);

        if (tasksInfo.size() > 0) {
            ComponentName topConponent = tasksInfo.get(0).topActivity;

            // With no activity name only the package must match; with one, the top activity's full
            // class name must also match exactly.
            if (packagename.equals(topConponent.getPackageName())) {
                if (MyStringHelper.isNullOrEmpty(activityName)) {
                    isTopForce = true;
                } else {
                    if (topConponent.getClassName().equals(activityName)) {
                        isTopForce = true;
                    } else {
                        isTopForce = false;
                    }
                }
            } else {
                isTopForce = false;
            }

            if (isTopForce) {
                Log.d(TAG, "isTopRunning");
                return true;
            } else {
                Log.d(TAG, "# ! isTopRunning");
                return false;
            }
        } else {
            Log.d(TAG, "# ! isTopRunning");
            return false;
        }
    }

    /**
     * 程序是否在最前端.
     *
     * @param context     上下文
     * @param packagename 包名
     * @return 是否在最前端
     */
    public static boolean isTopRunning(Context context, String packagename) {
        // Passing null for the activity name makes any activity of the package count as on top.
        return isTopRunning(context, packagename, null);
    }

    /**
     * 程序是否在最前端.
     *
     * @return 是否在最前端
     */
    public static boolean isTopRunning() {
        // Checks this app's own package using the application context.
        Context context = TraderApplication.getTrader().mAppContext;
        String packagename = context.getPackageName();

        return isTopRunning(context, packagename, null);
    }

    // Picks the transition by mode, case-insensitively: back or cancel slide in from the left,
    // start or ok slide in from the right, anything else uses the push animation. Android applies
    // it to the transition just requested, so call it right after startActivity or finish.
    public static void setAnim(Activity activity, String mode) {
        // mode must not be null, since equalsIgnoreCase is called on it.
        if (mode.equalsIgnoreCase("back") || mode.equalsIgnoreCase("cancel")) {
            activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else if (mode.equalsIgnoreCase("start")
                || mode.equalsIgnoreCase("ok")) {
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * 按键返回处理方式.
     *
     * @param activity activity
     * @param keyCod   按键代码
     * @param event    KeyEvent
     * @return 是否已处理
     */
    public static boolean doKeyBack(Activity activity, int keyCod,
                                    KeyEvent event) {
        boolean rs = false;
        // Only the back key is consumed; other keys return false so the caller can pass them on.
        if (keyCod == KeyEvent.KEYCODE_BACK) {
            activity.finish();
            // Uses the same pair as setAnim with back, so leaving by key looks like leaving by a
            // back button.
            activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
            rs = true;
        }

        return rs;
    }

    /**
     * 消息作通知，并显示在通知的滚动条.
     *
     * @param context 上下文
     * @param message 弹出消息
     */
    public static void doMessageNotify(Context context, String message) {
        try {
            // Declared ahead of the notification setup it follows.
            int notifyId;

            Notification n = new Notification();
            // No content intent, so tapping the notification opens nothing.
            n.contentIntent = null;
            n.tickerText = message;
            n.icon = R.drawable.logo;

            // The notification id is fixed to the logo resource id, so each new message replaces
            // the previous one instead of stacking.
            notifyId = R.drawable.logo;

            // The custom layout shows the message text and logo in the expanded notification.
            RemoteViews contentView = new RemoteViews(context.getPackageName(),
                    R.layout.layout_status_bar_balloon);
            contentView.setTextViewText(R.id.text, message);
            contentView.setImageViewResource(R.id.icon, R.drawable.logo);
            n.contentView = contentView;

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyId, n);

            Log.d("MY_DEBUG", "doMessageNotify success");
        } catch (Exception e) {
            // Any failure, such as a missing service or layout, is logged and swallowed so the
            // caller is not interrupted.
            Log.e("MY_DEBUG", "doMessageNotify", e);
        }
    }

    /**
     * 隐藏标题栏目.
     *
     * @param view 视图
     */
    public static void setTitleBarGone(View view) {
        try {
            if (view != null) {
                View titleView = null;
                // The view itself is hidden when it is the title bar or the header; otherwise only
                // a descendant with the title id is searched for, never the header id.
                if (view.getId() == R.id.title_normaltab
                        || view.getId() == R.id.layout_header) {
                    titleView = view;
                } else {
                    titleView = view.findViewById(R.id.title_normaltab);
                }
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置标题栏目是否可见.
     *
     * @param view       视图
     * @param visibility 可见参数
     */
    public static void setTitleBar(View view, int visibility) {
        try {
            if (view != null) {
                View titleView = null;
                // Unlike setTitleBarGone, only the title id is matched, so a header view passed
                // directly is searched inside rather than changed itself.
                if (view.getId() == R.id.title_normaltab) {
                    titleView = view;
                } else {
                    titleView = view.findViewById(R.id.title_normaltab);
                }
                if (titleView != null) {
                    // visibility must be one of View.VISIBLE, INVISIBLE or GONE.
                    titleView.setVisibility(visibility);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context Context
     * @return 语言类型
     * @function 获取当前的语言类型.
     */
    public static TraderEnums.LanguageType getLanguageType(Context context) {
        // A null context falls back to the application context, whose locale is then mapped by
        // LanguageSettings.
        Locale lcl = getLocale(context == null ? TraderApplication
                .getTrader().getAppContext() : context);
        return getLanguageTypeByLocale(lcl);
    }

    /**
     * @param lcl Locale
     * @return 语言类型
     * @function 获取当前的语言类型.
     */
    public static TraderEnums.LanguageType getLanguageTypeByLocale(Locale lcl) {
        return LanguageSettings.getLanguageType(lcl);
    }

    /**
     * @param color 颜色值
     * @return 颜色字符串
     * @function 颜色转字符串.
     */
    public static String Color2String(int color) {
        // Alpha is dropped; only red, green and blue are written as two lowercase hex digits each.
        String R, G, B;
        R = Integer.toHexString(Color.red(color));
        // Single hex digits get a leading zero so each channel always takes two characters; for
        // example red 10, green 128, blue 255 gives "#0a80ff".
        R = R.length() < 2 ? ('0' + R) : R;
        G = Integer.toHexString(Color.green(color));
        G = G.length() < 2 ? ('0' + G) : G;
        B = Integer.toHexString(Color.blue(color));
        B = B.length() < 2 ? ('0' + B) : B;
        return '#' + R + G + B;
    }

    // Runs four account checks in order on the current account from the shared trader data;
    // dialogs are raised through context, so it must be an Activity context, and a
    // FragmentActivity when the interest-free check can run.
    public static void checkAccountAllStatus(Context context) {
        Account account = TraderApplication.getTrader()
                .mTraderData.getAccount();
        // The allowed value drives the expiry check below: 0 means the account will expire, a
        // negative value means it has expired, a positive value shows nothing.
        int result = account.Settings.getAccountAllowed();

        {
            if (!account.Settings.isAccountExpiredChecked()) {
                if (result == 0) {
                    MyDialogHelper.showNotifyDialog(
                            context,
                            account.Code
                                    + "\n"
                                    + context.getResources().getString(
                                    R.string.AccountWillExpire));
                } else if (result < 0) {
                    MyDialogHelper.showNotifyDialog(
                            context,
                            account.Code
                                    + "\n"
                                    + context.getResources().getString(
                                    R.string.AccountExpired));
                }
                // The flag is set whatever the result, so the expiry check runs only once until
                // the flag is cleared elsewhere.
                account.Settings.setAccountExpiredChecked(true);
            }
        }

        {
            if (!account.getSettings().isAccountAlertLevelChecked()) {
                // Any alert level above 0 raises the margin notice, formatted with the account
                // code.
                if (account.getAlertLevel() > 0) {
                    String messsage = context
                            .getResources()
                            .getString(R.string.AccountMarginNotify);
                    messsage = String.format(messsage, account.Code) + "\n";

                    MyDialogHelper.showNotifyDialog(context, messsage);
                    if (account.isAllowTraderResetAlertLevel()) {
                        // At level 3, and only if the account allows it, a reset of the alert
                        // level is also requested asynchronously.
                        if (account.getAlertLevel() == 3) {
                            TraderApplication.getTrader()
                                    .ResetAlertLevelAsync(account.getId());
                            Log.d("checkPriceAlertStatus",
                                    "checkPriceAlertStatus Start");
                        }
                    }
                }
                // Set even when the level is 0, so the margin check does not repeat.
                account.getSettings().setAccountAlertLevelChecked(true);
            }
        }

        {
            if (!account.Settings.isAccountInterestFreeChecked()) {
                // The interest-free check runs only for accounts holding physical instruments, and
                // the cast needs context to be a FragmentActivity.
                if (account.hasInstruemnt(TraderEnums.InstrumentCategory.Physical)) {
                    checkInterestFreeDayStatus((FragmentActivity) context,
                            account);
                }

                account.Settings.setAccountInterestFreeChecked(true);
            }
        }

        // The password check has its own flag on PasswordValidInfo and acts only when the password
        // is expired and has not yet been reported.
        if (account.getPasswordValidInfo() != null) {
            PasswordValidInfo pwValidInfo = account.getPasswordValidInfo();
            if (pwValidInfo.isExpired() && !pwValidInfo.isExpiredChecked()) {
                String title = context.getResources().getString(
                        R.string.ChangePassword);
                String messsage = context.getResources().getString(
                        R.string.Verification_PWIsExpired);
                // The click listener opens the password settings screen with the
                // PassworldIsExpired flag set so that screen knows it was reached through expiry.
                MyDialogHelper.getAndShowAlertDialog(
                        context,
                        title,
                        messsage,
                        true,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, TabSettingPassword.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("PassworldIsExpired", true);
                                intent.putExtras(bundle);
                                context.startActivity(intent);

                                Log.d("checkgPasswordValidInfo",
                                        "startActivity");
                            }

                        }, true);
                Log.d("checkgPasswordValidInfo", "showNotifyDialog");
                // Marked as checked right after the dialog is shown, before the user answers, so
                // it will not be shown again.
                pwValidInfo.setExpiredChecked(true);
            }
        }
    }

    // Refreshes price alerts for the account and shows or updates the alert dialog when an alert
    // has been hit.
    public static void checkPriceAlertStatus(FragmentActivity fragActivity,
                                             Account account) {
        // Locks on the account so concurrent checks for the same account, including
        // checkInterestFreeDayStatus, do not interleave.
        synchronized (account) {

            Log.d("checkPriceAlertStatus", "checkPriceAlertStatus Start");

            PriceAlertController controller = PriceAlertController
                    .getInstance(fragActivity, account);

            // A visible controller keeps its list and only updates it; otherwise its alerts are
            // loaded from scratch.
            if (controller.isShowing()) {
                controller.updatePriceAlerts();
            } else {
                controller.initPriceAlerts();
            }

            if (controller.isPriceAlertHit()) {
                // The alert state update is started asynchronously before the list is refreshed or
                // the dialog is shown.
                controller.updatePriceAlertStateAsync();
                // When the dialog is already open only its list data and adapter are refreshed, so
                // a second dialog is never stacked on top.
                if (controller.isShowing()) {
                    controller.updateListData();
                    controller.getListAdapter().notifyDataSetChanged();
                    TraderLog.d("checkPriceAlertStatus",
                            "controller.updatePriceAlertList()");
                } else {
                    PriceAlertFragment.showDialog(fragActivity, controller);
                    TraderLog
                            .d("checkPriceAlertStatus",
                                    "PriceAlertFragment.showDialog(fragActivity, controller);");
                }
            }
        }
    }

    // Shows the interest-free alert dialog when there are physical orders to report for the
    // account.
    public static void checkInterestFreeDayStatus(FragmentActivity fragActivity,
                                                  Account account) {
        synchronized (account) {

            // The orders come from a static call on PhysicalOrder, not from the account passed in.
            ArrayList<PhysicalOrder> list = PhysicalOrder
                    .getInterestFreeAlertOrders();
            // An empty list shows nothing.
            if (list.size() > 0) {
                InterestFreeOrderAlertFragment.Controller controller = new InterestFreeOrderAlertFragment.Controller(
                        fragActivity, account, list);
                InterestFreeOrderAlertFragment.showDialog(fragActivity, controller);
                Log.d("checkPriceAlertStatus",
                        "PriceAlertFragment.showDialog(fragActivity, controller);");
            }
        }
    }

    // Builds a one-line description of the device and app, used as the footer of bug reports.
    @SuppressLint("NewApi")
    public static String getLogVersionInfo() {

        String deviceID = "";

        Context context = TraderApplication.getTrader().mAppContext;

        try {
            // The ANDROID_ID key is read through Settings.System.getString.
            String ANDROID_ID = Settings.System.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (MyStringHelper.isNullOrEmpty(ANDROID_ID)) {
                // With no system id, a short random id is made and passed as the default to
                // getSharedPreferenceString, which saves it on first use, so later calls return
                // the same stored id.
                deviceID = UUID.randomUUID().toString().substring(0, 8);
                deviceID = getSharedPreferenceString(context, "strDeviceID",
                        deviceID);
            } else {
                // The leading underscore tells a system id apart from a generated one.
                deviceID = "_" + ANDROID_ID;
            }
        } catch (Exception ex) {
        }

        // Produces text of the form "System:Android, DeviceID:..., App:..., VerName:...,
        // VerCode:...( MODEL:..., SDK:..., RELEASE:... )"; if reading the id failed, DeviceID is
        // left empty.
        String appInfo = "System:Android" + ", DeviceID:" + deviceID
                + ", App:" + context.getPackageName()
                + ", VerName:" + TraderSetting.getInstance().getTraderVersion().getVerName()
                + ", VerCode:" + TraderSetting.getInstance().getTraderVersion().getVerCode();

        String mobileInfo = "( MODEL:" + Build.MODEL + ", SDK:"
                + Build.VERSION.SDK_INT + ", RELEASE:" + Build.VERSION.RELEASE
                + " )";

        return appInfo + mobileInfo;
    }

    // Returns true only when the configured locale differed from the resource locale and the
    // language was applied again; false when they already match or when anything throws.
    public static boolean checkAndResetLanguageIfNeed(Context context) {
        try {
            TraderSystemSetting mSystemSetting = TraderSetting
                    .getTraderSystemSetting();
            // 为了确认Settings.xml中设置的语言是否在Resource中也有对应的设置,重新设置一遍设置语言.
            {
                Configuration newConfig = context.getResources().getConfiguration();
                // Locale.equals compares language, country and variant, so a change in region
                // alone also triggers the reset.
                if (!newConfig.locale
                        .equals(mSystemSetting.getSettingLocale())) {
                    Log.d("resetCurrentLanguage",
                            "!newConfig.locale.equals(mSystemSetting.getSettingLocale())");

                    // The shared Configuration object is updated in place before changeLanguage
                    // applies the setting language to the resources.
                    newConfig.locale = mSystemSetting.getSettingLocale();

                    mSystemSetting.changeLanguage(mSystemSetting.getLanguage(),
                            context, context.getResources().getDisplayMetrics());

                    return true;
                }
            }
        } catch (Throwable error) {
        }

        return false;
    }

    public static boolean getAutoRotateEnable(Context context) {
        // A missing setting defaults to 0, which reads as auto-rotate off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    // Opens a mail chooser with the message and device details, addressed to the support email
    // from the path settings; with no email configured nothing happens.
    public static void onBugReport(String computerTitle, String message,
                                   Context context) {
        String email = TraderSetting.getPathSetting().getEmail();
        if (!MyStringHelper.isNullOrEmpty(email)) {
            // String.format with no arguments returns the text unchanged.
            String titile = String
                    .format("Android Native TraderApp Questions");
            String traderInfo = getLogVersionInfo();
            StringBuilder mailBody = new StringBuilder();

            // Body layout: greeting, blank line, the user's message, sign-off, a dashed separator,
            // then the line from getLogVersionInfo.
            mailBody.append("To whom it may concern,\n")
                    .append(MyStringHelper.NewLine).append(MyStringHelper.NewLine)
                    .append(message).append(MyStringHelper.NewLine)
                    .append(MyStringHelper.NewLine).append("Best Regards")
                    .append(MyStringHelper.NewLine)
                    .append(MyStringHelper.NewLine)
                    .append("------------------------------------------------------------------")
                    .append(MyStringHelper.NewLine).append(MyStringHelper.NewLine)
                    .append(traderInfo).append(MyStringHelper.NewLine);

            String mailText = mailBody.toString();

            final Intent AdIntent = new Intent(Intent.ACTION_SEND);
            // The setting may hold several addresses separated by commas, each becoming a
            // recipient.
            String[] tos = email.split(",");
            String[] ccs = {};
            AdIntent.putExtra(Intent.EXTRA_EMAIL, tos);
            AdIntent.putExtra(Intent.EXTRA_CC, ccs);
            AdIntent.putExtra(Intent.EXTRA_SUBJECT, titile);
            AdIntent.putExtra(Intent.EXTRA_TEXT, mailText);
            // The message/rfc822 type narrows the chooser to apps that handle email.
            AdIntent.setType("message/rfc822");
            // computerTitle is used as the chooser's title.
            context.startActivity(Intent.createChooser(AdIntent, computerTitle));
        }
    }

    // Forwards the message to the message manager of the shared trader data and logs both values.
    public static void sendPublicMessage(int what, String action) {
        TraderApplication.getTrader().getTraderData().getMessageManager()
                .sendPublicMessage(what, action);
        Log.d(TAG, "what = " + what + ", action = " + action);
    }

    public static void showPlaceChart(Activity activity, UUID instrumentID) {
        // The chart data is built for a single instrument with a one-second interval.
        ChartDataManager newChartData = new ChartDataManager();
        newChartData.InitForPlaceChart(instrumentID, "1 sec");
        // The data manager is set on the shared trader data before the chart screen is started.
        TraderApplication.getTrader().getTraderData()
                .setPlaceChartDataManager(newChartData);
        Intent intent = new Intent(activity, PlaceChartShow.class);
        activity.startActivity(intent);
    }

    /**
     * 分享到其他应用.
     *
     * @param activity 上下文
     * @param uri      图片Uri
     * @param message  消息
     * @param url      链接
     * @return 是/否
     */
    public static boolean shareTrader(final Activity activity, Uri uri,
                                      String message, String url) {
        // Returns true once the chooser has been started, false when anything in building or
        // starting it throws.
        try {
            // 设置分享列表的标题，并且每次都显示分享列表
            String title = activity.getString(R.string.ShareTraderTo);

            // The shared text is the message and the URL on two lines.
            String description = String.format("%s\n%s", message, url);

            Intent intent = new Intent(Intent.ACTION_SEND);
            // A real image URI is sent as an image stream; a null or empty URI sends plain text.
            if (uri != null && !Uri.EMPTY.equals(uri)) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setType("text/plain");
            }

            intent.putExtra(Intent.EXTRA_TEXT, description);
            intent.putExtra("Kdescription", description);
            // NEW_TASK lets the chooser start as its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Wrapping in a chooser shows the share list titled with ShareTraderTo every time
            // instead of reusing a default app.
            activity.startActivity(Intent.createChooser(intent, title));

            return true;
        } catch (Exception ex) {
            Log.e(TAG, "shareTrader() Error:", ex);
        }
        return false;
    }

    /**
     * 分享到其他应用.
     *
     * @param activity 上下文
     * @return 是/否
     */
    public static boolean shareTrader(final Activity activity) {
        // uri starts null, so it ends up as Uri.EMPTY and the share below goes out as plain text.
        Uri uri = null;

        if (uri == null) {
            uri = Uri.EMPTY;
        } else {
            uri = Uri.fromFile(null);
        }

        // The message template takes the app name as its only argument.
        String message = String.format(
                activity.getString(R.string.ShareTraderMessages),
                TraderApplication.getTrader().getMobileApi().getAppName(activity));

        // The link is the new-account registration URL with the current account id appended as the
        // accountId query parameter.
        String url = TraderApplication.getTrader().getAccount()
                .getNewAccountRegisterUrl()
                + "?accountId="
                + TraderApplication.getTrader().getAccount().getId();

        return shareTrader(activity, uri, message, url);
    }

    // 获取共享数据.
    public static SharedPreferences getSharedPreferences(Context context) {
        // All general local values share this one private file name.
        return context.getSharedPreferences("fUserLocalInfo",
                Context.MODE_PRIVATE);
    }

    public static SharedPreferences getUserSharedPreferences(Context context,
                                                             String userName) {
        // Per-user values go to a separate file named fUserLocalInfo_ followed by the user name,
        // e.g. fUserLocalInfo_demo for user demo.
        return context.getSharedPreferences("fUserLocalInfo" + "_" + userName,
                Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context context,
                                                   String key, String defvalue) {
        SharedPreferences sp = context.getSharedPreferences("fUserLocalInfo",
                Context.MODE_PRIVATE);
        // When nothing is stored, getString returns the default itself.
        String newKey = sp.getString(key, defvalue);
        // A result equal to the default means no other value was stored, so the default is written
        // back and later calls get the same value.
        if (newKey.equals(defvalue)) // 如果没有去取得新值
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, defvalue);
            editor.commit();
        }
        return newKey;
    }

    @SuppressLint("NewApi")
    public static Locale getLocale(Context context) {
        Locale ret = null;
        // 因为在API24才加入这个代码
        try {
            // The locale list exists only from API 24, so older devices skip straight to the
            // fallback.
            if (TraderFunc.getAndroidBuildApiLevel() >= 24)
                ret = context.getResources().getConfiguration().getLocales()
                        .get(0);
        } catch (Exception ex) {
            Log.w(TAG, "getLocale()", ex);
        }

        // 如果取不到，则使用老的方法来获得
        if (ret == null) {
            ret = context.getResources().getConfiguration().locale;
        }

        return ret;
    }

    public static Drawable getResDrawable(Context context, int id) {
        // Uses the older getDrawable(int), which the class-wide deprecation suppression covers.
        return context.getResources().getDrawable(id);
    }
    @SuppressLint("SetJavaScriptEnabled")
    public static void initChartWebViewSetting(WebView webView) {
        // Chart pages fit the page to the screen and do not allow user zoom.
        WebSettings setting = webView.getSettings();
        // 不使用缩放
        setting.setBuiltInZoomControls(false);
        setting.setSupportZoom(false);
        setting.setJavaScriptEnabled(true);
        // Overview mode with a wide viewport zooms out so the whole page width fits on screen.
        setting.setLoadWithOverviewMode(true);
        setting.setUseWideViewPort(true);
    }
    @SuppressLint("SetJavaScriptEnabled")
    public static void initReportWebViewSetting(WebView webView) {
        // Report pages allow pinch zoom, unlike chart pages.
        WebSettings setting = webView.getSettings();

        // 使用缩放
        setting.setBuiltInZoomControls(true);
        setting.setSupportZoom(true);
        setting.setJavaScriptEnabled(true);
        setting.setUseWideViewPort(true);
        // An initial scale of 100 opens the page at 100 percent rather than zoomed out to fit.
        webView.setInitialScale(100);
    }
}
