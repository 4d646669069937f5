/*
 * Runs a login-password change (also used for account activation and expired-password renewal) or
 * a telephone PIN change and reset, all inside one activity. onCreate reads the intent extras to
 * choose a form, then adds the matching fragment to the content view. Each fragment checks its
 * edit fields and stores the values on the shared customer object through setPWInfo or
 * setTelephonePinInfo. It then runs a background task that asks the trader to send them, and a
 * task listener shows progress and the result. Both fragments register a keyed message callback
 * that calls loginOutForActionTimeout on code 10020.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.BaseMessageManager.MyMessagehandlerCallback;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.PWInfo;
import com.zenviro.trader.message.PasswordValidInfo;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDialogHelper;

public class TabSettingPassword extends BaseFragmentActivity {

	public final static String KEY_IsActiveAccount = "isActiveAccount";
	/**
	 * Read only when KEY_IsTelephonePin is absent; true marks the form as opened for an expired
	 * password, which makes onKeyDown skip the activation handling for the back key.
	 */
	public final static String KEY_IsForPWExpired = "PassworldIsExpired";

	/**
	 * When this extra is present it alone picks the form, and KEY_IsForPWExpired is not read at
	 * all.
	 */
	public static final String KEY_IsTelephonePin = "TelephonePin";
	private boolean isTelephonePinSetting = false;

	private boolean isForPWExpired = false;

	/**
	 * Loaded only on the password path and stays null for the PIN form; onKeyDown tests
	 * isTelephonePinSetting first, so it never reaches this field in that case.
	 */
	private CustomerSetting mSetting = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before any view is inflated, so the
		// fragments' views pick it up.
		TraderFunc.setThemes(this);
		super.onCreate(savedInstanceState);
		Bundle ext = this.getIntent().getExtras();

		// With neither key present both flags stay false and the password form is shown.
		if (ext.containsKey(KEY_IsTelephonePin))
			isTelephonePinSetting = ext.getBoolean(KEY_IsTelephonePin);
		else if (ext.containsKey(KEY_IsForPWExpired))
			isForPWExpired = ext.getBoolean(KEY_IsForPWExpired);

		if (isTelephonePinSetting)
		{
			// A fragment is added only when the content container is empty; after recreation the
			// fragment manager restores the existing one, and adding again would stack a second
			// copy. requestWindowFeature comes before the content is added, as Android requires.
			if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				SetTelephonePinFragment setFragment = new SetTelephonePinFragment();
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, setFragment)
						.commit();
			}
		}else{
			mSetting = TraderApplication.getTrader().getSettings();
			if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				SetPasswordFragment setFragment = new SetPasswordFragment();
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, setFragment)
						.commit();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the password form in activation mode hands the back key to the trader; if
			// onKeyBackDown returns true the event is consumed, otherwise the default handling
			// finishes the activity.
			if (!isTelephonePinSetting && !isForPWExpired && mSetting.isNeedActivateAccount()) {
				if (TraderApplication.getTrader().onKeyBackDown(this, keyCode, event)) {
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Validates old and new passwords, stores them on the customer, sends them with SetSettingTask
	 * and reports the outcome through mChangePWListener.
	 */
	public static class SetPasswordFragment extends BaseMsgFragment {

		// 旧密码、
		private EditText editOld;
		// 密码
		private EditText editNew1;
		// 密码再输入
		private EditText editNew2;

		private Button btnBack;
		private Button btnRight;

		private View mView = null;

		private Activity mActivity = null;

		/**
		 * Read once in onCreate; it picks the title, hides the header back button, shows the
		 * activation header and, on success, clears the activation setting.
		 */
		private boolean isActiveAccount = false;
		private boolean isActiveSuccess = false;
		
		private TextView mActivateAccountHeaderText;

		/**
		 * ARGB colours used by the watchers to mark a new-password field as valid (black) or
		 * invalid (red).
		 */
		private final int Color_BLACK = 0xFF000000, Color_RED = 0xFFFF0000;

		private TextView textTipInfo;

		/**
		 * Taken when the fragment is constructed and may be null; when it carries a regex pattern
		 * the pattern decides validity, otherwise the 8–16 length rule in isPWPreCheckOk applies.
		 */
		private PasswordValidInfo pwValidInfo = TraderApplication.getTrader().getAccount().getPasswordValidInfo();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mActivity = getActivity();
			isActiveAccount = TraderApplication.getTrader().getSettings().isNeedActivateAccount();
			isActiveSuccess = false;

		}

		@Override
		public void onStart() {
			super.onStart();
			if (isActiveSuccess) {
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager attaches the returned view
			// itself.
			mView = inflater.inflate(R.layout.layout_setting_password, container, false);
			InitView(mView);
			return mView;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		private void InitView(View container) {
			MyTheme.setMainBg(container);
			TextView tv = (TextView) container.findViewById(R.id.text_title);
			tv.setText(isActiveAccount ? R.string.ActivateAccount_Title : R.string.ChangePassword);

			btnBack = (Button)container.findViewById(R.id.button_headback);
			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.finish();
				}
			});
			// In activation mode the header back button is hidden; the hardware back key still
			// reaches the activity's onKeyDown.
			btnBack.setVisibility(isActiveAccount ? View.GONE : View.VISIBLE);

			btnRight = (Button)container.findViewById(R.id.button_right);
			btnRight.setText(R.string.Confirm);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					changePwOkClick();
				}
			});

			ViewHelper.setViewBgDrawable(container.findViewById(R.id.view_div1),
					MyTheme.getListLikeDivBg());
			ViewHelper.setViewBgDrawable(container.findViewById(R.id.view_div2),
					MyTheme.getListLikeDivBg());

			mActivateAccountHeaderText = (TextView) container.findViewById(R.id.text_activate);
			mActivateAccountHeaderText.setVisibility(isActiveAccount ? View.VISIBLE : View.GONE);

			editOld = (EditText) container.findViewById(R.id.edit_pwold);
			editNew1 = (EditText) container.findViewById(R.id.edit_pwnew1);
			editNew2 = (EditText) container.findViewById(R.id.edit_pwnew2);

			editOld.addTextChangedListener(mOldWatcher);
			editNew1.addTextChangedListener(mNew1Watcher);
			editNew2.addTextChangedListener(mNew2Watcher);

			// If we have set password tips info, show information, otherwise
			// hide it
			textTipInfo = (TextView) container.findViewById(R.id.text4);
			// The tip text is shown only when non-empty; getChangedPw also uses it as the toast
			// text when a regex check fails.
			if (pwValidInfo != null && !MyStringHelper.isNullOrEmpty(pwValidInfo.getTipInfo())) {
				textTipInfo.setText(pwValidInfo.getTipInfo());
				textTipInfo.setVisibility(View.VISIBLE);
			} else {
				textTipInfo.setVisibility(View.GONE);
			}

			// The watchers are attached before this reset, so they see the cleared text.
			clearEdit();
		}

		private void clearEdit() {
			editOld.setText("");
			editNew1.setText("");
			editNew2.setText("");
		}

		/**
		 * Returns null after showing a toast when any check fails, or the customer's stored PWInfo
		 * when all pass. Example with the default rule: old "abc12345", new and confirm
		 * "abcdefgh1" pass all checks and reach setPWInfo. New "short" (5 chars) fails the length
		 * check and shows ActivateAccount_Footer.
		 */
		private PWInfo getChangedPw() {
			PWInfo ret = null;
			EditText editOld = (EditText) mView.findViewById(R.id.edit_pwold);
			EditText editNew1 = (EditText) mView.findViewById(R.id.edit_pwnew1);
			EditText editNew2 = (EditText) mView.findViewById(R.id.edit_pwnew2);

			String s1 = editOld.getText().toString();
			String s2 = editNew1.getText().toString();
			String s3 = editNew2.getText().toString();

			// If user has set server side password regex pattern, we will use
			// regex pattern to check password, otherise we use default rule to
			// check
			// password at client side.
			if (hasSetRegexPattern()) {
				// In regex mode only the two new entries are tested against the pattern; the old
				// password is not checked.
				if (!isPWPreCheckOk(s2) || !isPWPreCheckOk(s3)) {
					Toast.makeText(mActivity, pwValidInfo.getTipInfo(), Toast.LENGTH_LONG).show();
				} else if (!s2.equals(s3)) {
					Toast.makeText(mActivity, R.string.ConfirmPasswordNotSame, Toast.LENGTH_LONG).show();
				} else {
					// The caller only tests the return value for null; the background task later
					// reads the customer's PWInfo itself.
					ret = TraderApplication.getTrader().getTraderData().getCustomer()
							.setPWInfo(s1, s2);
				}
			} else {
				if (!isPWPreCheckOk(s1)
						|| !isPWPreCheckOk(s2) || !isPWPreCheckOk(s3)) {
					Toast.makeText(mActivity, R.string.ActivateAccount_Footer, Toast.LENGTH_LONG)
							.show();
				} else if (!s2.equals(s3)) {
					Toast.makeText(mActivity, R.string.ConfirmPasswordNotSame, Toast.LENGTH_LONG).show();
				} else {
					ret = TraderApplication.getTrader().getTraderData().getCustomer()
							.setPWInfo(s1, s2);
				}
			}

			return ret;
		}

		private boolean hasSetRegexPattern() {
			return pwValidInfo != null && !MyStringHelper.isNullOrEmpty(pwValidInfo.getRegexPattern());
		}

		/**
		 * Default rule examples: a 7-character string fails, 8 or 16 characters pass, 17 fail, and
		 * null fails.
		 */
		private boolean isPWPreCheckOk(String pwStr) {
			boolean ret = false;
			if (hasSetRegexPattern()) {
				ret = pwValidInfo.isValidPassword(pwStr);
			} else {
				// Length must be between in [8, 16].
				ret = (pwStr != null && pwStr.length() >= 8 && pwStr.length() <= 16);
			}
			return ret;
		}

		// class TextWatcher
		class MyEditWatcher implements TextWatcher {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		}

		/**
		 * The old-password field is never recoloured.
		 */
		MyEditWatcher mOldWatcher = new MyEditWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		MyEditWatcher mNew1Watcher = new MyEditWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// s + "" turns the CharSequence into a String. Under the default rule, typing the
				// 8th character turns the field black and the 17th turns it red again.
				if (isPWPreCheckOk(s + "")) {
					editNew1.setTextColor(Color_BLACK);
				} else {
					editNew1.setTextColor(Color_RED);
				}
			}
		};

		MyEditWatcher mNew2Watcher = new MyEditWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The confirm field is black only when it is valid and equals the first field.
				// This watcher runs only on edits to the confirm field itself, so changing the
				// first field does not recolour it.
				if (isPWPreCheckOk(s + "") && s.toString().equals(editNew1.getText().toString())) {
					editNew2.setTextColor(Color_BLACK);
				} else {
					editNew2.setTextColor(Color_RED);
				}
			}
		};

		/**
		 * Returns false when validation failed, and the button listener ignores the result. The
		 * task gets empty params because the data is already on the customer.
		 */
		private boolean changePwOkClick() {
			boolean ret = true;
			PWInfo mPWInfo = getChangedPw();
			if (mPWInfo != null) {
				SetSettingTask mChangePwTask = new SetSettingTask();
				mChangePwTask.setListener(mChangePWListener);
				TaskParams params = new TaskParams();
				mChangePwTask.execute(params);
			} else {
				ret = false;
			}
			return ret;
		}

		/**
		 * Any result other than TaskResult.OK goes to onChangePWFailed.
		 */
		private TaskListener mChangePWListener = new TaskAdapter() {

			@Override
			public void onPreExecute(GenericTask task) {
				onChangePWBegin();
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				if (result == TaskResult.OK) {
					onChangePWSuccess(result);
				} else {
					onChangePWFailed();
				}
			}

			@Override
			public void onProgressUpdate(GenericTask task, Object param) {

			}

			@Override
			public String getName() {
				return "ChangePW";
			}

		};

		private void onChangePWBegin() {
			// The success and failure handlers close this feedback through the same getInstance(1,
			// mActivity) call.
			TaskFeedback.getInstance(1,
					mActivity).start(mActivity.getString(R.string.ActivateAccount_Submitting));
		}

		private void onChangePWSuccess(TaskResult result) {
			// The activation setting is cleared only when the form was opened in activation mode.
			if (isActiveAccount) {
				TraderApplication.getTrader().getSettings().setIsActivateAccount(false);
			}
			TaskFeedback.getInstance(1,
					mActivity).success("");
			Toast toas = Toast.makeText(mActivity, R.string.upDate_Account_Success,
					Toast.LENGTH_LONG);
			toas.setGravity(Gravity.CENTER, 0, 0);
			toas.show();
			clearEdit();
			// The Handler is created on the thread running onPostExecute, and the activity closes
			// 5000 ms later, leaving the centred toast on screen in the meantime.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mActivity.finish();
				}
			}, 5000);
		}

		private void onChangePWFailed() {
			// The error code comes from the customer's PWInfo: 1 maps to Prompt_PasswordIsUsed and
			// any other value to PasswordErrorPlsTryAgain.
			PWInfo info = TraderApplication.getTrader().getTraderData().getCustomer().getPWInfo();
			Log.e("onChangePWFailed", "onChangePWFailed failed!! errorCode: "
					+ info.getErrorCode() + " message: " + info.getMessage());

			if (info.getErrorCode() == 1) {
				TaskFeedback.getInstance(1,
						mActivity).failed(mActivity.getString(R.string.Prompt_PasswordIsUsed));
			} else {
				TaskFeedback.getInstance(1,
						mActivity).failed(mActivity.getString(R.string.PasswordErrorPlsTryAgain));
			}
		}

		private class SetSettingTask extends GenericTask {
			private String msg = "";

			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				// The listener's onProgressUpdate does nothing with this text.
				publishProgress(mActivity.getString(R.string.ActivateAccount_Submitting));
				try {
					PWInfo info = TraderApplication.getTrader().getTraderData().getCustomer()
							.getPWInfo();
					// isSucceed is read after updatePassword returns, on the object fetched before
					// the call.
					TraderApplication.getTrader().updatePassword();
					// The server did not accept the new password
					if (!info.isSucceed()) {
						return TaskResult.FAILED;
					}
				} catch (ConnectionException e) {
					if (e instanceof ConnectionException) {
						msg = mActivity.getString(R.string.NetworkError);
						Log.e("SettingController", msg);
					}
					return TaskResult.FAILED;
				}
				return TaskResult.OK;
			}

		}

		// For handler message to process.
		private final String _handlerCallBackKey = "SetPasswordFragmentCallBackKey";
		/**
		 * Registered under its key. Code 10020 calls loginOutForActionTimeout, while code 10006 is
		 * subscribed but matches no case here. Any exception while handling is caught and logged.
		 */
		private MyMessagehandlerCallback _handlerCallBack = new MyMessagehandlerCallback(this,
				_handlerCallBackKey) {

			@Override
			public void handleMessage(Message msg) {
				try {
					Log.d("SetInstrumentFragment", " handleBaseMessage what =  " + msg.what);
					switch (msg.what) {
					case 10020:
						TraderApplication.getTrader().loginOutForActionTimeout(getActivity());
						break;
					}
				} catch (Exception e) {
					Log.d("AccountStateFragment", "handleBaseMessage  ", e);
				}
			}

		};

		@Override
		public MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}

		@Override
		public Integer[] getMyMessageWhats() {
			// Codes this fragment subscribes to; a code added here does nothing unless the switch
			// above has a matching case.
			return new Integer[] { 10006,
					10020 };
		}

	}

	/*
	 * ****************************************** Telephone PIN
	 *****************************************************
	 */
	public static class SetTelephonePinFragment extends BaseMsgFragment {

		// 旧密码、
		private EditText editOld;
		// 密码
		private EditText editNew1;
		// 密码再输入
		private EditText editNew2;

		private Button btnBack;
		private Button btnReset;
		private Button btnRight;
		private Button btnSubmit;

		private View mView = null;

		private Activity mActivity = null;
		/**
		 * Set in onCreate, which runs before onCreateView, so isEnableResetTelephonePin can use it
		 * during InitView.
		 */
		private Account mAccount;
		/**
		 * Kept so a new submit can cancel a task that is still running.
		 */
		private SetTelephonePinTask mTask;

		private final int Color_BLACK = 0xFF000000, Color_RED = 0xFFFF0000;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mActivity = getActivity();
			mAccount = TraderApplication.getTrader().getTraderData().getAccount();
		}

		@Override
		public void onStart() {

			super.onStart();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mView = inflater.inflate(R.layout.layout_setting_telephonepin, container, false);
			InitView(mView);
			return mView;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		private void InitView(View container) {
			MyTheme.setMainBg(container);
			TextView tv = (TextView) container.findViewById(R.id.text_title);
			tv.setText(R.string.ChangePhonePassword);

			btnBack = (Button)container.findViewById(R.id.button_headback);
			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			});
			btnBack.setVisibility(View.VISIBLE);

			btnRight = (Button)container.findViewById(R.id.button_right);
			// INVISIBLE keeps the header button's space; this form submits through btnSubmit
			// instead.
			btnRight.setVisibility(View.INVISIBLE);
			btnRight.setText(R.string.Confirm);

			ViewHelper.setViewBgDrawable(container.findViewById(R.id.view_div1),
					MyTheme.getListLikeDivBg());
			ViewHelper.setViewBgDrawable(container.findViewById(R.id.view_div2),
					MyTheme.getListLikeDivBg());

			editOld = (EditText) container.findViewById(R.id.edit_pwold);
			editNew1 = (EditText) container.findViewById(R.id.edit_pwnew1);
			editNew2 = (EditText) container.findViewById(R.id.edit_pwnew2);

			editOld.addTextChangedListener(mOldWatcher);
			editNew1.addTextChangedListener(mNew1Watcher);
			editNew2.addTextChangedListener(mNew2Watcher);

			clearEdit();

			btnReset = (Button)container.findViewById(R.id.button1);
			btnReset.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					resetTelephonePin();
				}
			});
			
			// The reset button is shown only when settings allow a reset and the account is not an
			// employee; resetTelephonePin checks the same condition again before acting.
			btnReset.setVisibility(isEnableResetTelephonePin() ? View.VISIBLE:View.GONE);

			btnSubmit = (Button)container.findViewById(R.id.button_submit);
			btnSubmit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeTelephonePinClick(false);
				}
			});

		}

		private boolean isEnableResetTelephonePin() {

			return mAccount.getSettings().isEnableResetTelephonePin()
					&& !mAccount.isEmployee();
		}

		private void clearEdit() {
			editOld.setText("");
			editNew1.setText("");
			editNew2.setText("");
		}
		
		private void onBack()
		{
			mActivity.finish();
			mActivity.overridePendingTransition(R.anim.left_in, R.anim.right_out);

		}

		/**
		 * In reset mode no input is read: the old code is empty, the new code is 8 characters from
		 * getRandomUUIDChars, and the reset flag is true. In manual mode no length rule applies,
		 * so old "", new "1234" and confirm "1234" pass.
		 */
		private PWInfo getChangedTelephonePin(boolean isReset) {
			PWInfo ret = null;

			if (isReset) {
				String oldCode = "", newCode = MyStringHelper.getRandomUUIDChars(8);
				ret = TraderApplication.getTrader().getTraderData().getCustomer()
						.setTelephonePinInfo(oldCode, newCode, true);
			} else {

				EditText editOld = (EditText) mView.findViewById(R.id.edit_pwold);
				EditText editNew1 = (EditText) mView.findViewById(R.id.edit_pwnew1);
				EditText editNew2 = (EditText) mView.findViewById(R.id.edit_pwnew2);

				String oldCode = editOld.getText().toString();
				String newCode = editNew1.getText().toString();
				String newCodeAgain = editNew2.getText().toString();

				// Checks run in order. Old "" with new "" and confirm "x" shows NothingChanged,
				// not the mismatch message. Old "1" with new and confirm both empty passes and is
				// stored with an empty new code.
				if (MyStringHelper.isNullOrEmpty(oldCode)
						&& MyStringHelper.isNullOrEmpty(newCode)) {
					Toast.makeText(mActivity, R.string.NothingChanged, Toast.LENGTH_LONG).show();
				} else if (!newCode.equals(newCodeAgain)) {
					Toast.makeText(mActivity, R.string.ConfirmPasswordNotSame, Toast.LENGTH_LONG).show();
				} else {
					ret = TraderApplication.getTrader().getTraderData().getCustomer()
							.setTelephonePinInfo(oldCode, newCode, false);
				}
			}
			return ret;
		}

		// class TextWatcher
		class MyEditWatcher implements TextWatcher {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		}

		MyEditWatcher mOldWatcher = new MyEditWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The old and first new fields always turn black; only the confirm field can turn
				// red.
				editOld.setTextColor(Color_BLACK);
			}
		};
		MyEditWatcher mNew1Watcher = new MyEditWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editNew1.setTextColor(Color_BLACK);
			}
		};

		MyEditWatcher mNew2Watcher = new MyEditWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().equals(editNew1.getText().toString())) {
					editNew2.setTextColor(Color_BLACK);
				} else {
					editNew2.setTextColor(Color_RED);
				}
			}
		};

		private void changeTelephonePinClick(boolean isReset) {
			PWInfo mPWInfo = getChangedTelephonePin(isReset);
			if (mPWInfo != null) {
				// cancel(true) lets the running thread be interrupted before a fresh task replaces
				// mTask.
				if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
					mTask.cancel(true);
				}

				mTask = new SetTelephonePinTask();
				mTask.setListener(mChangeTelPinListener);

				TaskParams params = new TaskParams();
				params.put("key", "changeTelephonePinClick");
				mTask.execute(params);
			}
		}

		private void resetTelephonePin() {

			if (isEnableResetTelephonePin()) {
				
				
				// resetTelephonePinOnClickListener starts the reset when the dialog invokes it.
				MyDialogHelper.getAndShowAlertDialog(mActivity,
						mActivity.getString(R.string.ConfirmWindow_Title),
						mActivity.getString(R.string.ResetPhonePasswordSubmitWarning), true, 
						resetTelephonePinOnClickListener, true);
			}

		}

		private DialogInterface.OnClickListener resetTelephonePinOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button index is ignored; any call runs the reset path with a generated code.
				changeTelephonePinClick(true);
			}
		};
		
		private void onChangeTelPinBegin() {
			TaskFeedback.getInstance(1,
					mActivity).start(mActivity.getString(R.string.ActivateAccount_Submitting));
		}

		private TaskListener mChangeTelPinListener = new TaskAdapter() {

			@Override
			public void onPreExecute(GenericTask task) {
				onChangeTelPinBegin();
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				if (result == TaskResult.OK) {
					onChangeTelPinSuccess(result);
				} else {
					// No detail is passed, so the RecoverPassword_Failed format string is filled
					// with an empty string.
					onChangeTelPinFailed("");
				}
			}

			@Override
			public void onProgressUpdate(GenericTask task, Object param) {

			}

			@Override
			public String getName() {
				return "ChangeTelPin";
			}

		};

		private void onChangeTelPinSuccess(TaskResult result) {
			TaskFeedback.getInstance(1,
					mActivity).success("");
			Toast toas = Toast.makeText(mActivity, R.string.RecoverPassword_Success,
					Toast.LENGTH_LONG);
			toas.setGravity(Gravity.CENTER, 0, 0);
			toas.show();
			// Unlike the password form, the activity stays open after success.
			clearEdit();
		}

		private void onChangeTelPinFailed(String detail) {
			String msgFormat = mActivity.getString(R.string.RecoverPassword_Failed);
			TaskFeedback.getInstance(1,
					mActivity).failed(String.format(msgFormat, detail));

			Log.e("onChangeTelPinFailed", "onChangeTelPinFailed failed!!");
		}

		private class SetTelephonePinTask extends GenericTask {
			private String msg = "";

			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				try {
					// Any return without a ConnectionException counts as OK; unlike
					// SetSettingTask, no success flag is checked.
					TraderApplication.getTrader().changeTelephonePin();
				} catch (ConnectionException e) {
					if (e instanceof ConnectionException) {
						msg = mActivity.getString(R.string.NetworkError);
						Log.e("SettingController", msg);
					}
					return TaskResult.FAILED;
				}
				return TaskResult.OK;
			}

		}


		// For handler message to process.
		private final String _handlerCallBackKey = "SetTelephonePinFragmentCallBackKey";
		/**
		 * Same handling as the password fragment, under its own key.
		 */
		private MyMessagehandlerCallback _handlerCallBack = new MyMessagehandlerCallback(this,
				_handlerCallBackKey) {

			@Override
			public void handleMessage(Message msg) {
				try {
					Log.d("SetTelephonePinFragment", " handleBaseMessage what =  " + msg.what);
					switch (msg.what) {
					case 10020:
						TraderApplication.getTrader().loginOutForActionTimeout(getActivity());
						break;
					}
				} catch (Exception e) {
					Log.d("SetTelephonePinFragment", "handleBaseMessage  ", e);
				}
			}

		};

		@Override
		public MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}

		@Override
		public Integer[] getMyMessageWhats() {
			return new Integer[] { 10006,
					10020 };
		}

	}
}
