/*
 * Presents the system settings screen, either as a full-screen fragment inside its own activity or
 * as a dialog fragment over another activity. The TraderSystemSetting being edited is handed over
 * through the application's shared act controller. showAsDialog stores it there, and the fragment
 * reads it back in onCreateView and builds a SystemSettingController around the inflated layout.
 * The controller wires each row of the layout to the setting and to the language, clear-data,
 * about and bug-report dialogs. On back it uses the setting's change level to choose between
 * closing, saving and closing, or saving and offering a log-out so the change takes effect.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.TraderVersion;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDialogHelper;

/**
 * Hosts SetSystemFragment directly in the window content when the settings are opened as an
 * activity rather than through showAsDialog.
 */
public class TabSettingSystemActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // added only when none sits in android.R.id.content; otherwise a second copy would stack
        // on top.
        if (fragment == null) {
            // Title removal has to be requested before any content is installed in the window, so
            // it runs ahead of the transaction that adds the fragment.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            TabSettingSystemActivity.SetSystemFragment setFragment = new TabSettingSystemActivity.SetSystemFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, setFragment).commit();
        }

    }

    /**
     * The fragment takes no arguments and picks the setting up from the act controller in
     * onCreateView, so the setting must be stored there before the fragment's view is created.
     */
    public static void showAsDialog(FragmentActivity fragActivity, TraderSystemSetting SystemSetting) {
        TraderApplication.getTrader().getActCtl().setControlObject(SystemSetting);
        DialogFragment newFragment = TabSettingSystemActivity.SetSystemFragment.newInstance();
        newFragment.show(fragActivity.getSupportFragmentManager(), "SetSystemDialog");
    }

    /**
     * Fragment used both as a dialog and embedded in the activity; it inflates the settings layout
     * and leaves all behaviour to SystemSettingController.
     */
    public static class SetSystemFragment extends BaseDialogFragment {
        private View _View;
        private FragmentActivity _Activity;
        private TabSettingSystemActivity.SystemSettingController mCtrl;

        /**
         * Returns a fragment with an empty bundle; the setting it edits comes from the act
         * controller, not from arguments.
         */
        public static TabSettingSystemActivity.SetSystemFragment newInstance() {
            TabSettingSystemActivity.SetSystemFragment f = new TabSettingSystemActivity.SetSystemFragment();
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Keeps the host activity for the controller, which uses it for dialogs and toasts,
            // and finishes it after a log-out.
            _Activity = getActivity();

            // No title bar on the dialog window; the layout supplies its own header with a back
            // button.
            int style = DialogFragment.STYLE_NO_TITLE;
            setStyle(style, android.R.style.Theme_Black);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // getDialog is null when no dialog was created, as when the fragment is added into a
            // container, so the outside-touch rule applies only in dialog mode.
            if (getDialog() != null) {
                getDialog().setCanceledOnTouchOutside(true);
            }

            _View = inflater.inflate(R.layout.layout_setting_system, container, false);

            // Anything other than a TraderSystemSetting leaves mCtrl null and returns the bare
            // inflated layout with no listeners attached.
            Object obj = TraderApplication.getTrader().getActCtl().getCObject();
            if (obj instanceof TraderSystemSetting) {
                TraderSystemSetting ss = (TraderSystemSetting) obj;
                mCtrl = new TabSettingSystemActivity.SystemSettingController(_View, _Activity, ss);
                // The fragment must be set before the user can press back, because both paths in
                // doBack dismiss through it.
                mCtrl.setDFragment(this);
                mCtrl.setTitle();
                mCtrl.InitView();
            }
            return _View;
        }

    }

    /**
     * Binds the settings layout to one TraderSystemSetting; edits go straight into that object and
     * are saved only when doBack sees a nonzero change level.
     */
    public static class SystemSettingController {
        private Activity mActivity;
        private View mView;

        private DialogFragment mFragment;

        /**
         * Filled in the order of itemLayoutIds in InitView; the code below reaches rows by these
         * positions, so the array order and those indexes must change together.
         */
        private LinearLayout[] itemLayouts;

        private LinearLayout horizontalDisplayLayout;
        private LinearLayout msgNotifyLayout;
        private LinearLayout lagcatLayout;

        private ToggleButton btnHorizontalDisplay;
        private ToggleButton btnMsgNotification;
        private ToggleButton btnLagcat;

        private TextView tvLanguage;
        private TextView tvClear;

        private TraderSystemSetting systemSetting;

        private String[] mLanguageArray;
        /**
         * Index into mLanguageArray; set from the setting in initLanguageItem and overwritten by
         * every tap in the language dialog, even if that dialog is then cancelled.
         */
        private int mSelectLanguage = 0;

        public DialogFragment getDFragment() {
            return mFragment;
        }

        /**
         * Must be called before doBack can run, since both of its branches dismiss this fragment.
         */
        public void setDFragment(DialogFragment mActivity) {
            this.mFragment = mActivity;
        }

        public SystemSettingController(View ParentView, Activity activity, TraderSystemSetting systemSetting) {
            this.mActivity = activity;
            this.mView = ParentView;
            this.systemSetting = systemSetting;

            // Resets the setting's debug-mode count before any Cancel press in the language dialog
            // reaches tryOpenDebugMode.
            this.systemSetting.resetCountForDebugMode();
        }

        /**
         * Empty; the header title is set in InitView instead.
         */
        public void setTitle() {
        }

        public void InitView() {
            MyTheme.setMainBg(mView);

            TextView tv = (TextView) mView.findViewById(R.id.text_title);
            tv.setText(R.string.SystemSetting);

            Button btnBack = (Button) mView.findViewById(R.id.button_headback);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBack();
                }
            });

            // Positions here fix the itemLayouts indexes used below: 0 landscape, 1 message, 2
            // language, 3 clear data, 4 about, 5 log output, 6 bug report.
            int[] itemLayoutIds = {
                    R.id.setting_item_HorizontalDisplay,// 横屏显示
                    R.id.setting_item_NewMessage,// 消息提示
                    R.id.setting_item_Language,// 语言
                    R.id.setting_item_clearInfo,// 清除数据
                    R.id.setting_item_about,// 关于
                    R.id.setting_item_logcat, // lagcat
                    R.id.setting_item_bugreport

            };
            itemLayouts = new LinearLayout[itemLayoutIds.length];
            for (int i = 0; i < itemLayoutIds.length; i++) {
                itemLayouts[i] = (LinearLayout) mView.findViewById(itemLayoutIds[i]);
                // Every row gets the same dispatcher, which branches on the row id; rows with no
                // branch there are driven only by their toggle buttons.
                itemLayouts[i].setOnClickListener(mMainViewItemOnClickListener);

                ViewHelper.setViewBgDrawable(itemLayouts[i], MyTheme.getListLikeItemBg());
            }

            // 横屏显示
            btnHorizontalDisplay = (ToggleButton) itemLayouts[0].findViewById(R.id.setting_TBtn_HorizontalDisplay);
            btnHorizontalDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    systemSetting.setPadUIEnable(isChecked);
                }
            });
            // The row is hidden, yet its toggle stays bound and is still set from the setting in
            // updateView.
            itemLayouts[0].setVisibility(View.GONE);
            horizontalDisplayLayout = itemLayouts[0];

            // 消息提示
            btnMsgNotification = (ToggleButton) itemLayouts[1].findViewById(R.id.setting_TBtn_NewMessage);
            btnMsgNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    systemSetting.setMessageEnable(isChecked);
                }
            });
            itemLayouts[1].setVisibility(View.GONE);
            msgNotifyLayout = itemLayouts[1];

            //语言
            tvLanguage = (TextView) itemLayouts[2].findViewById(R.id.setting_showtext);
            initLanguageItem();

            //清除数据
            tvClear = (TextView) itemLayouts[3].findViewById(R.id.setting_showtext);

            btnLagcat = (ToggleButton) itemLayouts[5].findViewById(R.id.setting_TBtn_logcat);
            // Set before the listener is attached, so loading the current debug flag does not call
            // SET_DEBUG or setWriteLogFile.
            btnLagcat.setChecked(TraderSetting.IS_DEBUG());
            btnLagcat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        TraderSetting.SET_DEBUG(true);
                        TraderSetting.setWriteLogFile(true);
                    } else {
                        TraderSetting.SET_DEBUG(false);
                        TraderSetting.setWriteLogFile(false);
                    }

                }
            });
            // The log row stays hidden unless the setting reports it visible, or until
            // tryOpenDebugMode shows it later on this screen.
            itemLayouts[5].setVisibility(systemSetting.isLogcatButtonVisible() ? View.VISIBLE : View.GONE);
            lagcatLayout = itemLayouts[5];

            // Runs after the toggle listeners are attached, so a toggle whose state changes here
            // also calls its setter with the value just read from the setting.
            updateView();
        }

        /**
         * Routes row clicks by id: language, clear data, about and bug report open dialogs; a
         * click on any other row does nothing.
         */
        private View.OnClickListener mMainViewItemOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.setting_item_Language) {
                    setLanguageType(v);
                } else if (v.getId() == R.id.setting_item_clearInfo) {
                    clearRecord(v);
                } else if (v.getId() == R.id.setting_item_about) {
                    doAbout(v);
                } else if (v.getId() == R.id.setting_item_bugreport) {
                    onBugReport(v);
                }
            }
        };

        private void updateView() {
            btnHorizontalDisplay.setChecked(systemSetting.isPadHPEnable());
            btnMsgNotification.setChecked(systemSetting.isMessageEnable());
            tvLanguage.setText(mLanguageArray[mSelectLanguage]);
        }

        private String[] getLanguageStringArray(){
            return TraderSetting.getInstance().getAppSetting().getLanguages().getLanguageStringArray();
        }
        private void initLanguageItem() {
            // The index is looked up in the same languages list that supplies mLanguageArray, so
            // it points into that array.
            mSelectLanguage = TraderSetting.getInstance().getAppSetting().getLanguages().getLanguageIndex(systemSetting.getLanguage());
            mLanguageArray = getLanguageStringArray();
        }

        // 选择语言
        private void setLanguageType(View itemContainer) {
            // Re-reads the saved index each time the dialog opens, discarding any pick left over
            // from an earlier cancelled dialog.
            if (systemSetting != null) {
                mSelectLanguage = systemSetting.getLanguageIndex();
            }
            AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.Language)
                    .setSingleChoiceItems(mLanguageArray, mSelectLanguage, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Only records the pick; nothing is applied until OK.
                            mSelectLanguage = whichButton;
                        }
                    })
                    .setPositiveButton(R.string.Ok, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Rejects an index outside the array, such as -1 when the list opened
                            // with nothing checked and OK was pressed without a pick.
                            if (mSelectLanguage >= 0 && mSelectLanguage < mLanguageArray.length) {
                                tvLanguage.setText(mLanguageArray[mSelectLanguage]);

                                // Stores the index, not the label, in the setting; writing it out
                                // waits for doBack.
                                systemSetting.setLanguage(mSelectLanguage);
                            }
                        }
                    })

                    .setNegativeButton(R.string.Cancel, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel also serves as the debug-mode trigger: each press goes to the
                            // setting's tryOpenDebugMode, which decides when it returns true.
                            tryOpenDebugMode();
                        }
                    })
                    .create();
            dialog.show();
        }

        private void tryOpenDebugMode() {
            // Skipped once the log row is already allowed; the row and toast appear only on the
            // press where tryOpenDebugMode returns true.
            if (!systemSetting.isLogcatButtonVisible()) {
                boolean enable = systemSetting.tryOpenDebugMode();
                if (enable && lagcatLayout != null) {
                    lagcatLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(mActivity, "Debug Mode Opened.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // 清除数据
        private void clearRecord(View itemContainer) {
            // Asks for confirmation before clearing the setting's stored records.
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.PlacingConfirmation_PleaseConfirm)
                    .setMessage(R.string.WorkingList_ClearAll)
                    .setPositiveButton(R.string.Ok, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // 只允许清除一次
                                if (tvClear.getTag() == null) {
                                    systemSetting.clearRecord();
                                    Toast.makeText(mActivity, R.string.RecoverPassword_Success, Toast.LENGTH_SHORT).show();
                                    // The tag is set only after clearRecord returns, so a clear
                                    // that throws leaves the item open for another try; a new
                                    // controller gets a fresh view and allows another clear.
                                    tvClear.setTag("clear");
                                    tvClear.setText(R.string.WorkingList_ClearAll);
                                }
                            } catch (Exception e) {
                                // Errors are logged and dropped so the dialog still closes
                                // normally.
                                Log.e("TraderSystemSetting", "clearRecord", e);
                            }
                        }
                    })

                    .setNegativeButton(R.string.Cancel, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            dialog.show();
        }

        /**
         * Shows a confirmation; only OK calls TraderFunc.onBugReport, passing the email_client
         * string as its first argument and an empty string as the second.
         */
        private void onBugReport(View v) {
            String strMessage = TraderFunc.getResString(R.string.email_prepare);
            DialogInterface.OnClickListener onclickOK = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TraderFunc.onBugReport(TraderFunc.getResString(R.string.email_client), "", mActivity);
                }
            };
            MyDialogHelper.getAndShowAlertDialog(mActivity, TraderFunc.getResString(R.string.bug_report), strMessage, true, onclickOK, true);
        }

        /**
         * When a newer version exists, the negative button reads Cancel and an extra update button
         * calls doWebDown; otherwise the dialog has a single OK that just closes it.
         */
        private void doAbout(View itemContainer) {
            TraderVersion mTraderVersion = TraderSetting.getInstance().getTraderVersion();
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.app_name)
                    .setIcon(TraderApplication.getTrader().getMobileApi().getLogoDrawableId())
                    .setMessage(mTraderVersion.getCurVersionMessage(mActivity))
                    .setNegativeButton(
                            mTraderVersion
                                    .newVersionExst() ? R.string.Cancel : R.string.Ok,
                            new OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
            if (mTraderVersion.newVersionExst()) {
                builder.setPositiveButton(R.string.str_update, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mTraderVersion.doWebDown(mActivity);
                    }
                });

            }

            AlertDialog dialog = builder.create();
            dialog.show();
        }


        /**
         * Level 0 closes without saving, any level other than 0 or 2 saves and closes, and level 2
         * saves first and then asks whether to log out so the change applies.
         */
        private void doBack() {
            int changedLevel = systemSetting.getChangeLevel();

            // level 2: the change needs a new login to take effect
            if (changedLevel == 2) {
                // Saved before the prompt, so pressing Cancel still keeps the change and only
                // skips the log-out.
                systemSetting.putSaveSetting();
                final AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.PlacingConfirmation_PleaseConfirm)
                        .setMessage(R.string.relogin_for_setting)

                        .setPositiveButton(R.string.Ok, new OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Applies the config and logs out, then dismisses the fragment and
                                // finishes the host activity.
                                systemSetting.doChangeConfig(mActivity);
                                TraderApplication.getTrader().loginOutForSetting(mActivity);
                                mFragment.dismiss();
                                mActivity.finish();
                            }
                        })

                        .setNegativeButton(R.string.Cancel, new OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mFragment.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            } else {
                if (changedLevel != 0) {
                    systemSetting.putSaveSetting();
                }
                mFragment.dismiss();
            }
        }

    }
}
