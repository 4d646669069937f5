/*
 * Drives the settings screen. It binds each setting row in the given view to a handler, shows
 * choice dialogs that write the pick into the shared CustomerSetting, and switches accounts
 * through a background task. The constructor pulls SettingData, login info and the saved setting
 * from the trader's data. prepare() must run before any row is tapped, because it finds the rows
 * and attaches the shared click listener. An account change runs setAccount, then
 * updateAccountSetting, then SetSettingTask, whose listener reports start, success or failure; a
 * delayed handler message flags a network error if the task is still running after 60 seconds.
 */
package com.zenviro.trader.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.activity.TabSettingInstrument;
import com.zenviro.trader.activity.TabSettingPassword;
import com.zenviro.trader.activity.TabSettingSystemActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.SelectableItem;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Holds no state of its own beyond view references and dialog indexes; the settings themselves
 * live in the CustomerSetting and SettingData objects taken from the trader's data.
 */
public class SettingController {

	private View mView;
	private Button mBtnRight;
	private TextView mTextTitle, showInsSelect;
	private ToggleButton mDQSTBtn;
	private Button mTimeSetBtn;

	private LinearLayout setting_item_account, setting_item_instrument, setting_item_DQShortcut, setting_item_DQTime,
			setting_item_DqMTInfo, setting_item_password, setting_item_telephonePin, setting_item_DefaultCloseLot,
			setting_item_DefaultTradeOption, setting_item_system, setting_item_ShareTrader, setting_item_SptReconfirm;

	private Activity mActivity;
	private CustomerSetting mSavedSetting;
	private SettingData mSettingData;
	private LoginInfo mLoginInfo;

	/**
	 * Index into the selectable account lists, shared by the account dialog, the OK button check,
	 * the task parameters and mLoginInfo.accountId.
	 */
	private int mSelectWhichAccount = 0;
	/**
	 * Read once as the object is built, before the constructor body runs; updateData re-reads it
	 * after the server list is synchronized.
	 */
	private SelectableItem[] mSelectableAccounts = TraderApplication.getTrader().mTraderData.getAccount().Settings.getSelectableAccounts();
	/**
	 * Allocated empty with the same length as mSelectableAccounts and filled only when setAccount
	 * opens the dialog.
	 */
	private String[] mAccountNames = new String[mSelectableAccounts.length];

	/**
	 * Posted by onSettingTaskBegin; onHandleMsg turns it into a network-error prompt only if the
	 * task is still running.
	 */
	private final int MSG_TIME_OUT = 100;
	private final int MSG_SSLERROR = 101;
	/**
	 * Created with the no-argument constructor, so messages are handled on the looper of the
	 * thread that builds this controller, normally the UI thread.
	 */
	private final Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onHandleMsg(msg);
		}
	};

	/**
	 * The view must already hold every row id looked up in prepareMainView, and the activity is
	 * used for strings, dialogs and starting screens.
	 */
	public SettingController(View view, Activity activity) {
		mView = view;
		mActivity = activity;

		mSettingData = TraderApplication.getTrader().mTraderData.getmSettingData();
		// Reuses the SettingData kept on the trader's data, or creates and registers one so later
		// controllers and the instrument screen share the same object.
		if (mSettingData == null) {
			mSettingData = new SettingData();
			TraderApplication.getTrader().mTraderData.setmSettingData(mSettingData);
		}
		mSettingData.setActivity(mActivity);

		mLoginInfo = TraderApplication.getTrader().mTraderData.getCustomer().getLoginInfo();

		mSavedSetting = TraderApplication.getTrader().mTraderData.getCustomer().getSetting();

		// Falls back to the first account when no saved setting exists.
		mSelectWhichAccount = mSavedSetting != null ? mSavedSetting.getWhichAccount() : 0;

	}

	/**
	 * The timeout message is never removed when the task ends, so the RUNNING check keeps a
	 * finished task from showing a late error.
	 */
	private void onHandleMsg(Message msg) {
		if (msg.what == MSG_TIME_OUT) {
			if (mSetTask != null && mSetTask.getStatus() == AsyncTask.Status.RUNNING) {
				TaskFeedback.getInstance(1, mActivity).failed(
						mActivity.getString(R.string.NetworkError));
			}
		} else if (msg.what == MSG_SSLERROR) {
		}
	}

	/**
	 * Order matters: prepareMainView finds and fills the rows, prepareDQTime rebinds the timeout
	 * button, and initViewVisibility can only hide rows once their fields are set.
	 */
	public void prepare() {
		prepareMainView();
		prepareDQTime();
		initViewVisibility();
	}

	/**
	 * Called after the selectable lists are synchronized; the names array is recreated empty at
	 * the new length and filled later in setAccount.
	 */
	public void updateData() {
		mSelectableAccounts = TraderApplication.getTrader().mTraderData.getAccount().Settings.getSelectableAccounts();
		mAccountNames = new String[mSelectableAccounts.length];
	}

	/**
	 * Does nothing until prepareMainView has found the instrument label; meant to refresh it after
	 * the instrument screen returns.
	 */
	public void updateView() {
		if (showInsSelect != null && mSettingData != null) {
			showInsSelect.setText(mSettingData.getIsAnyInsSelected() ? R.string.checked : R.string.unchecked);
		}
	}

	/**
	 * Read on every call because onFinish clears the flag, after which the OK button and the task
	 * take the non-first-login paths.
	 */
	private boolean isFirstLoginSetting() {
		return mSavedSetting.getFirstLoginSetting();
	}

	/**
	 * Opens the password screen with isActiveAccount set to true when the account still needs
	 * activating.
	 */
	public void checkIsNeedChangePassWord() {
		if (mSavedSetting.isNeedActivateAccount()) {
			changePassword(null);
		}
	}

	/**
	 * Returns true when the account at mSelectWhichAccount in the saved selectable list has the
	 * same Id as the trader's current account; only then does the phone OK button go on to
	 * onFinish.
	 */
	private boolean getSettingAccountChanged() {
		UUID accountId = TraderApplication.getTrader().getTraderData().getAccount().Id;
		return mSavedSetting.SelectableAccounts.get(mSelectWhichAccount).Id.equals(accountId);
	}

	private void prepareMainView() {
		if (!isFirstLoginSetting() && !TraderSetting.isPadUI()) {
			// Keep the title bar on first login setting or pad UI, the OK button is needed there
			TraderFunc.setTitleBarGone(mView);
		}

		mTextTitle = (TextView) mView.findViewById(R.id.text_title);
		mTextTitle.setText(R.string._settingDivTitle__titleText);

		mBtnRight = (Button) mView.findViewById(R.id.button_right);
		mBtnRight.setText(R.string.OK);
		// INVISIBLE rather than GONE keeps the button's space in the title bar on phones.
		mBtnRight.setVisibility(isFirstLoginSetting() || TraderSetting.isPadUI() ? View.VISIBLE : View.INVISIBLE);
		// First login saves and moves on, pad UI just closes this screen, and the phone case
		// re-submits the account setting only when getSettingAccountChanged holds.
		mBtnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFirstLoginSetting()) {
					onFinish();
				} else if (TraderSetting.isPadUI()) {
					mActivity.finish();
				} else {
					if (getSettingAccountChanged()) {
						onFinish();
					}
				}
			}
		});

		// Each row gets the shared click listener and the themed background through
		// initLinearLayout.
		setting_item_account = initLinearLayout(R.id.setting_item_account);
		setting_item_instrument = initLinearLayout(R.id.setting_item_instrument);
		setting_item_DQShortcut = initLinearLayout(R.id.setting_item_DQShortcut);

		setting_item_DQTime = initLinearLayout(R.id.setting_item_DQTime);
		setting_item_DqMTInfo = initLinearLayout(R.id.setting_item_DqMTInfo);
		setting_item_password = initLinearLayout(R.id.setting_item_password);
		setting_item_telephonePin = initLinearLayout(R.id.setting_item_telephonePin);
		setting_item_SptReconfirm = initLinearLayout(R.id.setting_item_SptReconfirm);
		setting_item_DefaultTradeOption = initLinearLayout(R.id.setting_item_DefaultTradeOption);
		setting_item_DefaultCloseLot = initLinearLayout(R.id.setting_item_DefaultCloseLot);
		setting_item_system = initLinearLayout(R.id.setting_item_system);
		setting_item_ShareTrader = initLinearLayout(R.id.setting_item_ShareTrader);

		TextView showAccount = (TextView) setting_item_account.findViewById(R.id.setting_showtext);

		// A name already held by SettingData wins over the name looked up by the saved account
		// index.
		if (mSettingData.getAccountName() != null) {
			showAccount.setText(mSettingData.getAccountName());
		} else {
			showAccount.setText(mSavedSetting.getSelectableAccounts()[mSelectWhichAccount].Name);
		}

		showInsSelect = (TextView) setting_item_instrument.findViewById(R.id.setting_showtext);
		showInsSelect.setText(mSettingData.getIsAnyInsSelected() ? R.string.checked : R.string.unchecked);

		ToggleButton shortcut = (ToggleButton) setting_item_DQShortcut.findViewById(R.id.setting_TBtn_DQShortcut);
		shortcut.setChecked(mSavedSetting.getIsSpotTradeShortCut());
		shortcut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes straight into the saved setting with no server call, then broadcasts with
				// the instrument-set action so other screens can refresh.
				mSavedSetting.setIsAllowSpotTradeShortCut(isChecked);
				TraderFunc.sendPublicMessage(10005, TraderPreferences.ACTION_NAME_INSTRUMENTSET);
			}
		});

		TextView timeText = (TextView) setting_item_DQTime.findViewById(R.id.setting_nametext);
		String resString = TraderFunc.getResString(R.string.DQtimeout1);
		// The 180 inserted into the title matches the upper bound used in getDQTimeValueLimit.
		timeText.setText(String.format(resString, 180 + ""));

		Button timeset = (Button) setting_item_DQTime.findViewById(R.id.setting_btn_times);
		// prepareDQTime sets this same text again and adds the click handler.
		timeset.setText(Integer.toString(mSavedSetting.getTimeout()));
		ViewHelper.setViewTextColor(timeset, MyTheme.getNormalTextColor());

		// The order of labels follows the market info type index: 0 HiLo, 1 PreviousClose, 2 Rate;
		// the stored type is used directly as the index, so a value outside 0..2 throws
		// ArrayIndexOutOfBoundsException.
		int[] mMTInfoStrIDs = new int[] { R.string.HiLo, R.string.PreviousClose, R.string.Rate };
		String[] mMTInfoArray = new String[mMTInfoStrIDs.length];
		for (int i = 0; i < mMTInfoArray.length; i++) {
			mMTInfoArray[i] = mActivity.getString(mMTInfoStrIDs[i]);
		}
		// Also seeds mSelectWhichMTInfo, which setMTInfo reads again from the saved setting before
		// opening its dialog.
		mSelectWhichMTInfo = mSavedSetting.getMarketinfoType();
		TextView showInfo = (TextView) setting_item_DqMTInfo.findViewById(R.id.setting_showtext);
		showInfo.setText(mMTInfoArray[mSelectWhichMTInfo]);

		// Spot Reconfirm
		if (mSavedSetting.isSptReconfirmShow()) {
			setting_item_SptReconfirm.setVisibility(View.VISIBLE);
			ToggleButton SptReconfirm = (ToggleButton) setting_item_SptReconfirm.findViewById(R.id.setting_TBtn_SptReconfirm);
			SptReconfirm.setChecked(mSavedSetting.isSptReconfirm());
			// This toggle does not write the setting itself; setIsSptReconfirm sends it to the
			// server and then sets the toggle to whatever value was stored.
			SptReconfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setIsSptReconfirm((ToggleButton) buttonView, isChecked);
				}
			});
		} else {
			setting_item_SptReconfirm.setVisibility(View.GONE);
		}

		// Default Trade Option
		TextView defaultCloseLotShow = (TextView) setting_item_DefaultTradeOption.findViewById(R.id.setting_showtext);
		defaultCloseLotShow.setText(mSavedSetting.getDefaultTraderOption().getText());

		// Default Close Lot
		TextView closeLotShow = (TextView) setting_item_DefaultCloseLot.findViewById(R.id.setting_showtext);
		closeLotShow.setText(mSavedSetting.getCloseLotOption().getText());

		// System
		setting_item_system.setVisibility(View.GONE);

		// Share trader
		if (TraderSetting.IS_ShareTraderEnable()) {
			TextView shareShow = (TextView) setting_item_ShareTrader.findViewById(R.id.setting_showtext);
			shareShow.setText(R.string.ShareTraderTo);
		} else {
			setting_item_ShareTrader.setVisibility(View.GONE);
		}

		// Runs after the share-trader branch, so these two rows are hidden whatever the earlier
		// code set.
		if (mSavedSetting.isHideMobileDQShortcutMenu()) {
			setting_item_DQShortcut.setVisibility(View.GONE);
			setting_item_DQTime.setVisibility(View.GONE);
		}

	}

	/**
	 * Only ever hides rows and never shows them again, so it can only narrow what prepareMainView
	 * left visible.
	 */
	private void initViewVisibility() {

		if (!mSavedSetting.isEnableModifyTelephoneIdentificationCode()) {
			setting_item_telephonePin.setVisibility(View.GONE);
		}

		// hide setting items which are not used in BO mode
		if (mSavedSetting.isHideNoneBOMenu()) {
			setting_item_DQShortcut.setVisibility(View.GONE);
			setting_item_DQTime.setVisibility(View.GONE);
			setting_item_SptReconfirm.setVisibility(View.GONE);
			setting_item_DefaultTradeOption.setVisibility(View.GONE);
			setting_item_DefaultCloseLot.setVisibility(View.GONE);
		}
	}

	/**
	 * Dispatches by the tapped row's id; the DQShortcut row is registered but has no branch here,
	 * so tapping the row itself does nothing and only its toggle reacts.
	 */
	private View.OnClickListener mMainViewItemOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.setting_item_account) {
				// The account and instrument rows share onSelectableItemClick; the boolean chooses
				// which screen follows the optional synchronization.
				onSelectableItemClick(v, true);
			} else if (id == R.id.setting_item_instrument) {
				onSelectableItemClick(v, false);
			} else if (id == R.id.setting_item_DQTime) {
				setDQTimeDelay();
			} else if (id == R.id.setting_item_DqMTInfo) {
				setMTInfo(v);
			} else if (id == R.id.setting_item_password) {
				changePassword(v);
			} else if (id == R.id.setting_item_telephonePin) {
				telephonePinSeting(v);
			} else if (id == R.id.setting_item_DefaultTradeOption) {
				defaultTradeOptionSetting(v);
			} else if (id == R.id.setting_item_DefaultCloseLot) {
				closeLotOptionSetting(v);
			} else if (id == R.id.setting_item_system) {
				SettingSystem(v);
			} else if (id == R.id.setting_item_ShareTrader) {
				shareTrader(v);
			}
		}
	};

	/**
	 * The id must name a LinearLayout in mView; a missing id gives a NullPointerException and
	 * another view type a ClassCastException.
	 */
	private LinearLayout initLinearLayout(int id) {
		LinearLayout itemLayout = (LinearLayout) mView.findViewById(id);
		itemLayout.setOnClickListener(mMainViewItemOnClickListener);
		ViewHelper.setViewBgDrawable(itemLayout, MyTheme.getListLikeItemBg());
		return itemLayout;
	}

	/**
	 * Sends the new value with the account's customer id in the background, stores it locally only
	 * after the request succeeds, and then sets the toggle from the stored value, so a failed save
	 * shows the old state again.
	 */
	private void setIsSptReconfirm(final ToggleButton buttonView, final boolean isChecked) {
		mSetIsSptReconfirmTask = new SampleTask(mActivity) {

			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				try {
					final SampleRequest sampleRequest = SampleRequest.createSetIsSptReconfirmtRequest(null, mSavedSetting.getAccount()
							.getCustomerId(), isChecked);
					sampleRequest.onRequest();
				} catch (Exception e) {
					Log.e("SettingController", "setIsSptReconfirm", e);
					// Any exception thrown while building or sending the request becomes FAILED,
					// which shows the save-failed toast.
					return TaskResult.FAILED;
				}

				return TaskResult.OK;
			}

			@Override
			public void onPostExecuteResult(TaskResult result) {
				TaskFeedback.getInstance(1, mActivity).cancel();

				if (result.equals(TaskResult.FAILED)) {
					Toast.makeText(mActivity, R.string.SaveFailed, Toast.LENGTH_SHORT).show();
				} else {
					mSavedSetting.setIsSptReconfirm(isChecked);
				}

				buttonView.setChecked(mSavedSetting.isSptReconfirm());
			}

			@Override
			public void onTaskCancelled() {
			}

		};
		mSetIsSptReconfirmTask.executeTask();
	}

	/**
	 * A running task is cancelled before a new one starts, so only the latest account choice is
	 * sent.
	 */
	private void updateAccountSetting() {

		if (mSetTask != null && mSetTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSetTask.cancel(true);
		}
		mSetTask = new SetSettingTask();
		mSetTask.setListener(mSetSettingTaskListener);
		TaskParams params = new TaskParams();
		// The task reads the account from mLoginInfo, so accountId must be set before execute; the
		// "Select" parameter is passed along with it.
		params.put("Select", mSelectWhichAccount);

		// Indexes the saved setting's SelectableAccounts list, while the dialog shows names from
		// mSelectableAccounts.
		mLoginInfo.accountId = mSavedSetting.SelectableAccounts.get(mSelectWhichAccount).Id.toString();
		mSetTask.execute(params);
	}

	/**
	 * On first login it persists every setting, clears the login and first-login flags, opens the
	 * main trading tabs and closes this screen; otherwise it re-submits the account setting
	 * through the task.
	 */
	private void onFinish() {
		if (isFirstLoginSetting()) {
			// Save all setting when first login
			mSavedSetting.putSaveSetting();

			TraderApplication.getTrader().setOnLoginFlag(false);

			mSavedSetting.setFirstLoginSetting(false);

			final Intent intent = new Intent(mActivity, TabTraderPhoneActivity.class);
			mActivity.startActivity(intent);
			mActivity.finish();
		} else {
			updateAccountSetting();
		}
	}

	private void onSettingTaskBegin() {
		// 60000 ms gives the task one minute before onHandleMsg reports a network error.
		mHandle.sendMessageDelayed(mHandle.obtainMessage(MSG_TIME_OUT), 60000);
		TaskFeedback.getInstance(1, mActivity).start(mActivity.getString(R.string.ActivateAccount_Submitting));
	}

	/**
	 * On first login only the instrument label is refreshed; otherwise the account change is
	 * broadcast, the expiry check is reset and price alert and account status are rechecked, which
	 * needs the activity to be a FragmentActivity.
	 */
	private void onSettingTaskSuccess(TaskResult result) {
		if (isFirstLoginSetting()) {
			showInsSelect.setText(mSettingData.getIsAnyInsSelected() ? R.string.checked : R.string.unchecked);
			TaskFeedback.getInstance(1, mActivity).success("");
		} else {
			if (mSetTask != null)
				TaskFeedback.getInstance(1, mActivity).success("");
			TraderFunc.sendPublicMessage(10001, TraderPreferences.ACTION_NAME_ACCOUNT);
			TraderApplication.getTrader().mTraderData.getAccount().Settings.setAccountExpiredChecked(false);
			TraderFunc.checkPriceAlertStatus((FragmentActivity) mActivity, TraderApplication.getTrader().getAccount());
			TraderFunc.checkAccountAllStatus(mActivity);
		}

		// The index is stored only on success, so after a failure setAccount reopens at the
		// previously saved account.
		mSavedSetting.setWhichAccount(mSelectWhichAccount);
	}

	private void onSettingTaskFailed(String prompt) {
		TaskFeedback.getInstance(1, mActivity).failed(prompt);
	}

	private SetSettingTask mSetTask = null;
	private TaskListener mSetSettingTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			onSettingTaskBegin();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				onSettingTaskSuccess(result);
			} else {
				// The prompt is the message SetSettingTask set before returning FAILED.
				onSettingTaskFailed(((SetSettingTask) task).getMsg());
			}
			
			// Runs after either outcome, closing the account change that setAccount starts with
			// prepareForAccountChange.
			TraderApplication.getTrader().mTraderData.onAccountChangeFinish();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@Override
		public String getName() {
			return "Setting";
		}
	};

	private SampleTask mSetIsSptReconfirmTask = null;
	private SampleTask mGetSelectableItemTask = null;

	/**
	 * When the selectable lists are not synchronized yet, it fetches them first and opens the
	 * account dialog or instrument screen only after the fetch succeeds; a failure shows a toast
	 * and opens nothing.
	 */
	private void onSelectableItemClick(final View itemContainer, final boolean isAccountSelect) {
		if (!mSavedSetting.isSelectableSynchronized()) {

			mGetSelectableItemTask = new SampleTask(mActivity) {

				@Override
				protected TaskResult _doInBackground(TaskParams... params) {
					try {
						final SampleRequest sampleRequest = SampleRequest.GetSelectableItemsForSettingRequest(mSavedSetting);
						sampleRequest.onRequest();
					} catch (Exception e) {
						Log.e("NewLogin", "GetSelectableItem", e);
						return TaskResult.FAILED;
					}

					return TaskResult.OK;
				}

				@Override
				public void onPostExecuteResult(TaskResult result) {
					TaskFeedback.getInstance(1, mActivity).cancel();

					if (result.equals(TaskResult.FAILED)) {
						Toast.makeText(mActivity, R.string.SaveFailed, Toast.LENGTH_SHORT).show();
					} else {
						// Reloads the account array and resizes the names array so the dialog
						// shows the fetched list.
						updateData();
						if (isAccountSelect) {
							setAccount(itemContainer);
						} else {
							setInstrument(itemContainer);
						}
					}
				}

				@Override
				public void onTaskCancelled() {
				}

			};
			mGetSelectableItemTask.executeTask();
		} else {
			if (isAccountSelect) {
				setAccount(itemContainer);
			} else {
				setInstrument(itemContainer);
			}
		}
	}

	/**
	 * Cancel does not restore mSelectWhichAccount to the saved value; the next call here resets it
	 * from the saved setting.
	 */
	public void setAccount(final View itemContainer) {
		final TextView showText = (TextView) itemContainer.findViewById(R.id.setting_showtext);
		for (int i = 0; i < mAccountNames.length; i++) {
			mAccountNames[i] = mSelectableAccounts[i].Name;
		}

		mSelectWhichAccount = mSavedSetting != null ? mSavedSetting.getWhichAccount() : 0;

		AlertDialog dialog = new AlertDialog.Builder(mActivity)

				.setTitle(R.string._accountSelectDiv__accountTitle)

				.setSingleChoiceItems(mAccountNames, mSelectWhichAccount, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Tapping an item only records the index; nothing is submitted until OK.
						mSelectWhichAccount = whichButton;
					}
				})

				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						if (mSelectWhichAccount >= 0 && mSelectWhichAccount < mAccountNames.length) {

							// After first login, picking the account already saved does nothing;
							// during first login OK always re-submits, even for the same account.
							if (!isFirstLoginSetting()) {
								if (mSelectWhichAccount != mSavedSetting.getWhichAccount()) {

									TraderApplication.getTrader().mTraderData.prepareForAccountChange();
									updateAccountSetting();
								}
							} else {
								TraderApplication.getTrader().mTraderData.prepareForAccountChange();
								updateAccountSetting();
							}

							// The label changes as soon as the task starts, before the server has
							// accepted the change.
							showText.setText(mAccountNames[mSelectWhichAccount]);
						} else {
							Toast.makeText(mActivity, "Error! mSelectWhichAccount = " + mSelectWhichAccount, Toast.LENGTH_SHORT).show();
						}
					}
				})

				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})

				.create();
		dialog.show();
	}

	public void setInstrument(View v) {
		// Hands the current activity to SettingData before the instrument screen starts;
		// updateView refreshes the label when the user returns.
		mSettingData.setActivity(mActivity);
		final Intent intent = new Intent(mActivity, TabSettingInstrument.class);
		mActivity.startActivity(intent);
	}

	/**
	 * prepare does not call this; when called, it replaces the listener set in prepareMainView, so
	 * the toggle then only updates isDQSTChecked and no longer the saved setting.
	 */
	public void prepareDQShortcut() {
		mDQSTBtn = (ToggleButton) mView.findViewById(R.id.setting_TBtn_DQShortcut);
		mDQSTBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setDQSTCheck(isChecked);
			}
		});
	}

	private boolean isDQSTChecked = false;

	private void setDQSTCheck(boolean isChecked) {
		isDQSTChecked = isChecked;
	}

	/**
	 * A second way into the picker: the button inside the row opens it just as a tap on the row
	 * does.
	 */
	public void prepareDQTime() {
		mTimeSetBtn = (Button) mView.findViewById(R.id.setting_btn_times);
		mTimeSetBtn.setText(Integer.toString(mSavedSetting.getTimeout()));
		mTimeSetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDQTimeDelay();
			}
		});
	}

	/**
	 * Opens the number picker; when OK returns a value, its integer part becomes the saved timeout
	 * and the button text.
	 */
	public void setDQTimeDelay() {

		NumberInputData limitNumData = new NumberInputData();
		String title = mActivity.getString(R.string.DQtimeout1);
		limitNumData.setTitle(String.format(title, 180));

		limitNumData.setValueLimit(getDQTimeValueLimit());
		limitNumData.setClearEnable(false);
		limitNumData.setOnListener(new NumberInputData.OnBtnClickListener() {

			@Override
			public void onBtnOkClick(BigDecimal value) {

				if (value != null) {
					mSavedSetting.setTimeout(value.intValue());
					mTimeSetBtn.setText(value.toString());
				}
			}
		});

		TraderApplication.getTrader().mTraderData.startNumberPicker(mActivity, limitNumData);
	}

	/**
	 * The picker starts at the saved timeout and is limited to 30..180 seconds; a saved timeout of
	 * 60 opens at 60, and values can move down to 30 or up to 180.
	 */
	private ValueLimit getDQTimeValueLimit() {
		int firstValue = mSavedSetting.getTimeout();
		BigDecimal firstDecimalValue = new BigDecimal(firstValue);

		// DQ timeout ranges from 30 to 180 seconds
		ValueLimit dqTimeLimit = new ValueLimit(firstDecimalValue, new BigDecimal(180));
		dqTimeLimit.minDecimalValue = new BigDecimal(30);
		return dqTimeLimit;
	}

	private int mSelectWhichMTInfo = 0;

	/**
	 * Reads the saved type each time the dialog opens, so a choice tapped and then cancelled does
	 * not carry over.
	 */
	public void setMTInfo(View itemContainer) {
		final TextView showText = (TextView) itemContainer.findViewById(R.id.setting_showtext);
		int[] mMTInfoStrIDs = new int[] { R.string.HiLo, R.string.PreviousClose, R.string.Rate };
		final String[] mMTInfoArray = new String[mMTInfoStrIDs.length];

		if (mSavedSetting != null) {
			mSelectWhichMTInfo = mSavedSetting.getMarketinfoType();
		}

		for (int i = 0; i < mMTInfoArray.length; i++) {
			mMTInfoArray[i] = mActivity.getString(mMTInfoStrIDs[i]);
		}

		AlertDialog dialog = new AlertDialog.Builder(mActivity)

		.setTitle(R.string.MarketInfo)

		.setSingleChoiceItems(mMTInfoArray, mSelectWhichMTInfo, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				mSelectWhichMTInfo = whichButton;
			}
		})

		.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (mSelectWhichMTInfo >= 0 && mSelectWhichMTInfo < mMTInfoArray.length) {
					showText.setText(mMTInfoArray[mSelectWhichMTInfo]);
					mSavedSetting.setMarketinfoType(mSelectWhichMTInfo);

					// update Quotes marketInfoType after changed this in application setting
					TraderApplication.getTrader().getTraderData().getQuotes().setMktInfoType(mSelectWhichMTInfo);
				}
			}
		})

		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})

		.create();
		dialog.show();
	}

	
	/**
	 * The view is ignored; checkIsNeedChangePassWord passes null.
	 */
	private void changePassword(View v) {
		OnChangePwOkClick();
	}
	
	private void OnChangePwOkClick() {
		Intent intent = new Intent(mActivity, TabSettingPassword.class);
		Bundle bundle = new Bundle();
		// Tells the password screen whether it is shown to activate the account.
		bundle.putBoolean("isActiveAccount", mSavedSetting.isNeedActivateAccount());
		intent.putExtras(bundle);
		mActivity.startActivity(intent);
	}

	private void telephonePinSeting(View v) {
		telephonePinSetingClick();
	}
	
	/**
	 * Opens the same password activity, with the TelephonePin extra set, and plays the slide-in
	 * transition.
	 */
	private void telephonePinSetingClick() {
		Intent intent = new Intent(mActivity, TabSettingPassword.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("TelephonePin", true);
		intent.putExtras(bundle);
		mActivity.startActivity(intent);
		
		mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * The dialog starts at the option matching the saved one; if none matches, the last index kept
	 * in mSelectCloseLotSettingOption is used.
	 */
	private void closeLotOptionSetting(View itemContainer) {
		final TextView showText = (TextView) itemContainer.findViewById(R.id.setting_showtext);
		final CustomerSetting.DefaultCloseLotSettingOption[] settings_options = {
				CustomerSetting.DefaultCloseLotSettingOption.AllClose,
				CustomerSetting.DefaultCloseLotSettingOption.SettingOpenLot };

		final String[] text_array = new String[settings_options.length];
		for (int i = 0; i < settings_options.length; i++) {
			text_array[i] = settings_options[i].getText();
			if (mSavedSetting != null && settings_options[i] == mSavedSetting.getCloseLotOption()) {
				mSelectCloseLotSettingOption = i;
			}
		}

		AlertDialog dialog = new AlertDialog.Builder(mActivity)

		.setTitle(R.string.DefaultCloseLotSetting)

		.setSingleChoiceItems(text_array, mSelectCloseLotSettingOption, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				mSelectCloseLotSettingOption = whichButton;
			}
		})

		.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				if (mSelectCloseLotSettingOption >= 0 && mSelectCloseLotSettingOption < text_array.length) {
					showText.setText(text_array[mSelectCloseLotSettingOption]);
					mSavedSetting.setCloseLotOption(settings_options[mSelectCloseLotSettingOption]);
				}
			}
		})

		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})

		.create();
		dialog.show();
	}
	
	/**
	 * Kept across dialogs, starting at 0 for AllClose.
	 */
	private int mSelectCloseLotSettingOption = 0;

	/**
	 * The dialog starts at the option matching the saved one; if none matches, the last index kept
	 * in mSelectTraderOption is used.
	 */
	private void defaultTradeOptionSetting(View itemContainer) {
		final TextView showText = (TextView) itemContainer.findViewById(R.id.setting_showtext);
		final CustomerSetting.DefaultTraderOption[] settings_options = {
				CustomerSetting.DefaultTraderOption.CloseFirst,
				CustomerSetting.DefaultTraderOption.PlaceNewFirst };

		final String[] text_array = new String[settings_options.length];
		for (int i = 0; i < settings_options.length; i++) {
			text_array[i] = settings_options[i].getText();
			if (mSavedSetting != null && settings_options[i] == mSavedSetting.getDefaultTraderOption()) {
				mSelectTraderOption = i;
			}
		}

		AlertDialog dialog = new AlertDialog.Builder(mActivity)

		.setTitle(R.string.DefaultTradeOption)

		.setSingleChoiceItems(text_array, mSelectTraderOption, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				mSelectTraderOption = whichButton;
			}
		})

		.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (mSelectTraderOption >= 0 && mSelectTraderOption < text_array.length) {
					showText.setText(text_array[mSelectTraderOption]);
					mSavedSetting.setDefaultTraderOption(settings_options[mSelectTraderOption]);
				}
			}
		})

		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})

		.create();
		dialog.show();
	}

	/**
	 * Kept across dialogs, starting at 0 for CloseFirst.
	 */
	private int mSelectTraderOption = 0;

	/**
	 * Loads the saved values into the shared system setting before showing it as a dialog, which
	 * needs the activity to be a FragmentActivity.
	 */
	private void SettingSystem(View v) {
		final TraderSystemSetting setting = TraderSetting.getTraderSystemSetting();

		setting.getSaveSetting();

		TabSettingSystemActivity.showAsDialog(((FragmentActivity) mActivity), setting);
	}

	private void shareTrader(View v) {
		TraderFunc.shareTrader(mActivity);
	}

	/**
	 * Runs on a background thread and reads mLoginInfo, which updateAccountSetting fills first;
	 * the listener maps OK and FAILED to the feedback calls.
	 */
	private class SetSettingTask extends GenericTask {

		/**
		 * Empty unless a failure path sets it; onSettingTaskFailed shows it as the prompt.
		 */
		private String msg = "";

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// The listener's onProgressUpdate does nothing, so this text does not reach the screen
			// through it.
			publishProgress(mActivity.getString(R.string.ActivateAccount_Submitting));
			try {
				// During first login Init runs whatever the update result was; afterwards it runs
				// only when the update reports success.
				if (isFirstLoginSetting()) {
					TraderApplication.getTrader().UpdateAccountSetting(mLoginInfo);
					TraderApplication.getTrader().Init(mLoginInfo);
				} else {
					TraderApplication.getTrader().UpdateAccountSetting(mLoginInfo);
					if (mLoginInfo.isUpdateAccountSettingSuccess()) {
						TraderApplication.getTrader().Init(mLoginInfo);
					} else { // Failed
						msg = mActivity.getString(R.string.FailedToUpdateAccountSetting);
						return TaskResult.FAILED;
					}
				}
			} catch (ConnectionException ce) {
				// Exception string ids above 1 are shown as resources; any other id falls back to
				// the generic network error.
				if (ce.getMessageStringId() > 1) {
					msg = mActivity.getString(ce.getMessageStringId());
				} else {
					msg = mActivity.getString(R.string.NetworkError);
				}
				Log.e("SettingController", msg);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}
}
