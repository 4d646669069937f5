/*
 * Styles the window background and action bar of a menu activity according to the style selected
 * in TraderSetting. With the default style, a company code of code_geg, matched ignoring case,
 * gets a logo-only bar. Any other company gets a header background and a colored title. Outside
 * the default style, MyTheme chooses between that titled header and a logo-only bar with a
 * different logo.
 */
package com.zenviro.trader.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuPresenter;
import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.style.MyTheme;

public class TabTraderPhoneActivity extends MenuTraderActivity implements IMyBroadcastReceiverRegister {
    static final String TAG = "TabTraderPhoneActivity";

    /**
     * Stays empty unless the default style is in use, in which case onCreate reads it from the app
     * setting.
     */
    private String _companyCode = "";

    public TabTraderPhoneActivity(){
        super(R.string.app_name);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only a modified ActionBarSherlock had this light overflow switch; from SDK 14 on ABS hands
        // the action bar to the platform, which never uses its ActionMenuPresenter.
        if(!TraderSetting.IsDefaultStyle()){
            // ActionMenuPresenter.setActionMenuOverflowDarkLight("Light");
        }

        super.onCreate(savedInstanceState);

        // Any exception while styling is logged and dropped, leaving the bar with whatever was set
        // before the failure.
        try {
            getWindow().setBackgroundDrawable(MyTheme.getLightBgDrawable());

            ActionBar sherlockActionBar = getSupportActionBar();

            if(TraderSetting.IsDefaultStyle()){
                _companyCode = TraderSetting.getInstance().getAppSetting().getCompanyCode();
                if(null !=_companyCode && _companyCode.equalsIgnoreCase("code_geg")) {
                    sherlockActionBar.setBackgroundDrawable(MyTheme.getHeadTitleDrawable(1));
                    sherlockActionBar.setDisplayUseLogoEnabled(true);
                    // The title is hidden so the bar shows only the logo.
                    sherlockActionBar.setDisplayShowTitleEnabled(false);
                    sherlockActionBar.setLogo(R.drawable.menu_button_geg);
                }
                else {
                    sherlockActionBar.setBackgroundDrawable(MyTheme.getHeadBgDrawable());

                    String organizationName = TraderApplication.getTrader().getAccount().getOrganizationName();
                    // Falls back to the app name when the account has no organization name, so the
                    // bar does not show an empty title.
                    SpannableString ss = new SpannableString(MyStringHelper.isNullOrEmpty(organizationName) ? getText(R.string.app_name): organizationName);

                    ForegroundColorSpan span = new ForegroundColorSpan(MyTheme.getHeadTextColor());

                    // SPAN_INCLUSIVE_EXCLUSIVE from 0 to the string's length colors the whole
                    // title with the head text color.
                    ss.setSpan(span, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    sherlockActionBar.setTitle(ss);
                }
            }
            else {
                // The old head style builds the same titled bar as the default style's branch for
                // other companies.
                if(MyTheme.isUseOldHeadTitleStyle()) {
                    sherlockActionBar.setBackgroundDrawable(MyTheme.getHeadBgDrawable());

                    String organizationName = TraderApplication.getTrader().getAccount().getOrganizationName();
                    SpannableString ss = new SpannableString(MyStringHelper.isNullOrEmpty(organizationName) ? getText(R.string.app_name): organizationName);
                    ForegroundColorSpan span = new ForegroundColorSpan(MyTheme.getHeadTextColor());

                    ss.setSpan(span, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    sherlockActionBar.setTitle(ss);
                }else {


                    sherlockActionBar.setBackgroundDrawable(MyTheme.getHeadTitleDrawable(1));
                    sherlockActionBar.setDisplayUseLogoEnabled(true);
                    sherlockActionBar.setDisplayShowTitleEnabled(false);
                    sherlockActionBar.setLogo(R.drawable.menu_button);

                }
            }

        }catch (Exception e){
            Log.e(TAG, "onCreate", e);
        }
    }
}
