/*
 * Builds and drives the login screen's widgets inside the activity's main view. It finds the
 * fields, wires click and check listeners, and forwards sign-in, server choice, language and
 * register taps to the activity or to its own handlers. InitWidget must run before any other
 * method, because every widget field is assigned there and the other methods dereference them.
 * Remembered credentials live in the activity's SharedPreferences under a flag and two string
 * keys: the checkbox listener sets the flag or clears all three, and onLoginSuccess writes the
 * name and password. A language tap stores and applies the new language, then refreshes hints and
 * labels.
 */
package com.zenviro.trader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.language.LanguageSettings;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.TraderFunc;

public class LoginViewHolder_kfd extends LoginActivity.ViewHolder {

	public EditText mUsernameEdit;

	public EditText mPasswordEdit;

	private TextView mServerText;

	private TextView language_chs;

	private TextView language_cht;
	private TextView language_eng;
	private CheckBox mSaveCheckbox;
    public  Button mSigninButton;
    private TextView mRegisterAccountText;
	/**
	 * Selection indices for the three language labels. They are written straight into the system
	 * setting, and InitWidget compares them with getLanguageIndex's result, so they must follow
	 * the same index scheme.
	 */
	private final int Language_Index_Chs = 1;
	private final int Language_Index_Cht = 2;
	private final int Language_Index_Eng = 3;
    public TextView mTitleText;
	public LoginActivity _acitivty;
	public View _mainView;

	public LoginViewHolder_kfd(LoginActivity activity) {
		super(activity);
		_acitivty = activity;
		// All widgets are looked up relative to this root, so R.id.main must exist in the
		// activity's layout when the holder is constructed.
		_mainView = _acitivty.findViewById(R.id.main);
	}

	@Override
	public void InitWidget() {

		_mainView.findViewById(R.id.layout_header).setVisibility(View.GONE);
		mUsernameEdit = (EditText) _mainView.findViewById(R.id.username_edit);
		mPasswordEdit = (EditText) _mainView.findViewById(R.id.password_edit);

		mSigninButton = (Button) _mainView.findViewById(R.id.signin_button);
		mSigninButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_acitivty.doLogin();
			}
		});
		// Posts message 101 to the activity's handler after a 100 ms delay; the activity's handler
		// decides what it does.
		_acitivty.mHandle.sendMessageDelayed(_acitivty.mHandle.obtainMessage(101), 100);

		mServerText = (TextView) _mainView.findViewById(R.id.username_server);
		mServerText.setTextColor(Color.BLACK);
		mServerText.setText(_acitivty.getPathSetting().getServerText());
		View layout_username_server = _mainView.findViewById(R.id.layout_username_server);
		// The whole server row, not just the label, opens the server picker.
		layout_username_server.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onServerButtonClick();
			}
		});
		mSaveCheckbox = (CheckBox) _mainView.findViewById(R.id.remember_name_checkbox);
		mSaveCheckbox.setTextColor(Color.WHITE);
		// The stored name and password are loaded only when the remember flag was saved as true;
		// each defaults to an empty string if its key is missing.
		if (_acitivty.getSharedPreferences().getBoolean("bRemberPSW", false)) {
			mSaveCheckbox.setChecked(true);
			mUsernameEdit.setText(_acitivty.getSharedPreferences().getString("strUserName", ""));
			mPasswordEdit.setText(_acitivty.getSharedPreferences().getString("strPassword", ""));
		}
		// The listener is attached after the saved state is applied, so the setChecked(true) above
		// does not trigger it and rewrite the preferences.
		mSaveCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor e = _acitivty.getSharedPreferences().edit();
				// Checking only sets the flag; the credentials themselves are written later by
				// onLoginSuccess. Unchecking removes both stored strings so they are not reloaded
				// on the next start.
				if (isChecked) {
					e.putBoolean("bRemberPSW", true);
				} else {
					e.remove("strUserName");
					e.remove("strPassword");
					e.putBoolean("bRemberPSW", false);
				}
				// commit writes the edits synchronously before returning.
				e.commit();
			}
		});
		language_chs = (TextView) _mainView.findViewById(R.id.language_chs);
		language_cht = (TextView) _mainView.findViewById(R.id.language_cht);
		language_eng = (TextView) _mainView.findViewById(R.id.language_eng);
		language_chs.setOnClickListener(mOnLanguageClickListenr);
		language_cht.setOnClickListener(mOnLanguageClickListenr);
		language_eng.setOnClickListener(mOnLanguageClickListenr);
		// The stored language is mapped to an index, highlighted, and then written back as that
		// index, so the setting ends up holding the same scheme the language labels use.
		LanguageSettings.Language language = _acitivty.getSystemSetting().getLanguage();
		int languageIndex = _acitivty.getLanguages().getLanguageIndex(language);
		updateLanguage(languageIndex);

		_acitivty.getSystemSetting().setLanguage(languageIndex);

		mRegisterAccountText = (TextView) _mainView.findViewById(R.id.text_registerAccount);
		mRegisterAccountText.setOnClickListener(mRegisterClickListenr);
	}

	/**
	 * Reapplies the text that depends on locale; onLanguageClick calls it after changeLanguage so
	 * the labels resolve in the new language.
	 */
	public void UpdateWidgetText() {
		mServerText.setText(_acitivty.getPathSetting().getServerText());
		mSigninButton.setText(R.string.login_label_signin);
        mRegisterAccountText.setText(R.string.RegisterAccount);
	}
	@Override
	public boolean enable() {
		return true;
	}

	@Override
	public void setLoginEnable(boolean enable) {
		mUsernameEdit.setEnabled(enable);
		mPasswordEdit.setEnabled(enable);
	}

	public void doClear() {
		mUsernameEdit.setText(null);
		mPasswordEdit.setText(null);
	}

	@Override
	public String getLoginName() {
		return mUsernameEdit.getText().toString();
	}

	@Override
	public String getPW() {
		return mPasswordEdit.getText().toString();
	}

	/**
	 * Shows the label whose index equals selectIndex in white bold and greys the other two. An
	 * index that matches none of 1 to 3, such as the 0 that onLanguageClick uses for an unknown
	 * view, greys all three.
	 */
	private void updateLanguage(int selectIndex) {
		int selectColor = 0xFFFFFFFF;
		int unselectColor = 0xFFACABB1;
		language_chs.setTextColor(selectIndex == Language_Index_Chs ? selectColor : unselectColor);
		language_cht.setTextColor(selectIndex == Language_Index_Cht ? selectColor : unselectColor);
		language_eng.setTextColor(selectIndex == Language_Index_Eng ? selectColor : unselectColor);
		language_chs.setTypeface(selectIndex == Language_Index_Chs ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		language_cht.setTypeface(selectIndex == Language_Index_Cht ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		language_eng.setTypeface(selectIndex == Language_Index_Eng ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

    @Override
	public void updateLanguage() {
		mUsernameEdit.setHint(R.string.login_label_username);
		mPasswordEdit.setHint(R.string.login_label_password);
		mSaveCheckbox.setText(R.string.saveloginInfo);
	}

    @Override
    public void onLoginSuccess() {
        if (mSaveCheckbox.isChecked()) {
            SharedPreferences.Editor editor = _acitivty.getSharedPreferences().edit();
            editor.putString("strUserName", _acitivty.getUsername());
            editor.putString("strPassword", _acitivty.getPassword());
            editor.commit();
        }
    }

    @Override
    public void updateResetPasswordView() {

    }

    @Override
    public void updateServerSetingViews() {

    }


    public void onServerButtonClick() {
        // The server list is copied into an array because the single-choice dialog takes a String
        // array. The current index pre-checks its row.
        final PathSetting pathSetting = _acitivty.getPathSetting();
        final String[] stringArray = new String[pathSetting.getServerTextList().size()];
        for (int i = 0; i < pathSetting.getServerTextList().size(); i++) {
            stringArray[i] = pathSetting.getServerTextList().get(i);
        }
        int select = pathSetting.getSelectedServerIndex();
        AlertDialog dialog = new AlertDialog.Builder(_acitivty).setSingleChoiceItems(stringArray, select, new DialogInterface.OnClickListener() {

            // Tapping a row stores the new index in PathSetting, updates the label and closes the
            // dialog. Dismissing the dialog by touching outside it leaves the old server selected.
            public void onClick(DialogInterface dialog, int whichButton) {
                pathSetting.setSelectedServerIndex(whichButton);
                mServerText.setText(stringArray[whichButton]);
                dialog.dismiss();
            }
        }).create();

        // The window is pinned to the left and moved down by the server label's height plus 10
        // pixels; for example, a 48 px label gives y = 58.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.LEFT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;// 改变显示位置
        params.y = mServerText.getHeight() + 10;
        window.setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

	/**
	 * One listener serves all three language labels; onLanguageClick tells them apart by view id.
	 */
	private View.OnClickListener mOnLanguageClickListenr = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onLanguageClick(v);
		}
	};

	private void onLanguageClick(View v) {
		// Order matters here. The index is stored and saved before changeLanguage applies the
		// locale, and the text refreshes run afterwards so they read resources in the new
		// language. Any exception is logged and the UI keeps whatever state it had reached.
		try {
			int languageIndex = 0;
			if (v.getId() == R.id.language_chs) {
				languageIndex = Language_Index_Chs;
			} else if (v.getId() == R.id.language_cht) {
				languageIndex = Language_Index_Cht;
			} else if (v.getId() == R.id.language_eng) {
				languageIndex = Language_Index_Eng;
			}
			updateLanguage(languageIndex);
			_acitivty.getSystemSetting().setLanguage(languageIndex);
			LanguageSettings.Language language = _acitivty.getSystemSetting().getLanguage();
			_acitivty.getSystemSetting().putSaveSetting();
			_acitivty.getSystemSetting().changeLanguage(language, _acitivty, _acitivty.getResources().getDisplayMetrics());

            updateResetPasswordView();
			updateLanguage();
			UpdateWidgetText();

		} catch (Exception e) {
			Log.d("onLanguageClick", "", e);
		}
	}

    private View.OnClickListener mRegisterClickListenr = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                onRegisterClick(v);
            } catch (Exception e) {
                Log.e("LoginViewHolder", "onRegisterClick", e);
            }
        }
    };

    /**
     * Picks the demo or live approval URL from the selected server's company path. A path such as
     * DemoServer lowercases to demoserver, which contains dem, so the demo URL is chosen; an empty
     * path chooses the live URL.
     */
    private void onRegisterClick(View v) {
        PathSetting pathsetting = _acitivty.getPathSetting();
        PathSetting.MyServer server = pathsetting.getServer();
        boolean isdem = false;
        if (!MyStringHelper.isNullOrEmpty(server.getCompanyPath()) && server.getCompanyPath().toLowerCase().contains("dem")) {
            isdem = true;
        }

        String url = "";
        if (isdem) {
            url = pathsetting.getApproveDemoAccount();
        } else {
            url = pathsetting.getApproveLiveAccount();
        }

        // An empty URL means nothing is opened. Otherwise ?lang= is appended when it is absent,
        // followed by a locale tag, so a URL ending in /register becomes /register?lang=en_US for
        // any language other than the two Chinese types.
        if (!MyStringHelper.isNullOrEmpty(url)) {
            if (!url.contains("?lang=")) {
                url += "?lang=";
            }
            // The language comes from TraderFunc called with null, not from the index this holder
            // stored.
            TraderEnums.LanguageType language = TraderFunc.getLanguageType(null);
            if (language == TraderEnums.LanguageType.CHT) {
                url += "zh_TW";
            } else if (language == TraderEnums.LanguageType.CHS) {
                url += "zh_CN";
            } else {
                url += "en_US";
            }
            if (!MyStringHelper.isNullOrEmpty(url)) {
                // An ACTION_VIEW intent carrying the URL lets the system choose an app to open it.
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                intent.setAction(Intent.ACTION_VIEW);
                _acitivty.startActivity(intent);
            }
        }
    }
}
