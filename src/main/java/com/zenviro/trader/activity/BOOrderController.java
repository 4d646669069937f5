/*
 * Drives a binary-option order screen: it holds the order being built, the instruments offered in
 * the selector and the chosen expiration setting, and turns user taps and Handler messages into
 * updates of a chart web view, the price view, sounds and a countdown animation. Work posted to
 * the activity's shared Handler comes back through handleMessage, which dispatches submit results,
 * instrument switches, chart loads and dialog timeouts. Prices reach the chart as javascript: URLs
 * run in posted runnables under one lock. While an instrument's quotation is blocked, by a
 * confirmation dialog or an order waiting to close, prices collect in its blocking list and are
 * replayed later. A static one-second CountDownTimer refreshes result orders, animation and block
 * state, and the view holder must be set before onStart.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.ChartDataHolder;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.BOSettingDetail;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyAlertDialog;
import com.zenviro.trader.widget.MyDialogHelper;
import com.zenviro.trader.widget.MyToast;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class BOOrderController implements Handler.Callback {
	static final String TAG = "BOOrderController";
	/**
	 * Codes carried in Message.what; handleMessage has cases for the executed, canceled, submit,
	 * popup, chart, selector and icon codes, and the remaining order-phase codes fall to its
	 * default branch.
	 */
	public static final int MSG_OrderPlacing = 10;
	public static final int MSG_OrderPlaced = 12;
	public static final int MSG_OrderExecuted = 20;
	public static final int MSG_OrderCompleted = 30;
	public static final int MSG_OrderCanceled = 40;
	public static final int MSG_OrderDeleted = 50;
	public static final int MSG_SUBMIT_SUCCESS = 100;
	public static final int MSG_SUBMIT_FAILED = 101;
	public static final int MSG_CancelPopWindow = 102;
	public static final int MSG_ChartWebViewPageFinished = 103;
	public static final int MSG_InstrumentSelectorChange = 104;
	public static final int MSG_InstrumentIconGotten = 105;
	/**
	 * Static, so it applies to every controller: when true the constructor fills the selector list
	 * in reverse order of _boInstruments.
	 */
	public static boolean _Rorate_Indicator_Flag = true;

	/**
	 * Set by onStop and onDestroy and cleared by onStart; while true sendMessage drops its
	 * messages, so the icon-fetch thread posts nothing after the screen stops.
	 */
	private boolean _isStoped = false;

	private FragmentActivity _activity;
	private FragmentActivity _parentActivity;

	private MakeBOOrder _newOrder;
	private BOOrderActivity.MakeBOOrderViewHolder _viewHolder;

	/**
	 * Index into mBOSettingDetails read by getDetail; reset by initInstrumentInfo and changed by
	 * clicks in the expiration dialog.
	 */
	private int mBODetailSelected = 0;
	private List<BOSettingDetail> mBOSettingDetails = new ArrayList<BOSettingDetail>();
	/**
	 * Popup opened by onMenuMoreClick; null whenever no popup is showing.
	 */
	private PopupWindow mPop = null;

	public static final int MSG_UPDATE_BOTIME_DIALOG = 401;
	public static final int MSG_CANCEL_SUBMITDIALOG_TIMEOUT = 201;
	public static final int MSG_CANCEL_SUBMITDIALOG_QUOTECHANGE = 202;

	/**
	 * Timestamp of the newest quotation pushed to the chart; null after an instrument change so
	 * the next price always passes isNewestPrice.
	 */
	private Date _livePriceTime = null;

	/**
	 * Seconds left at which the countdown enters its last phase and the short countdown sound
	 * plays.
	 */
	public static final int ANIM_AllCountDownTimes = 5;

	/**
	 * Animation states are compared by number: updateAnimation steps from TYPE_AnimationResult
	 * (304) through 305, 306 and 307 one tick at a time until it reaches TYPE_AnimationStop (308).
	 */
	public static final int TYPE_AnimationStart = 301;
	public static final int TYPE_AnimationCountDown = 302;
	public static final int TYPE_AnimationLastCountDown = 303;
	public static final int TYPE_AnimationResult = 304;
	public static final int TYPE_AnimationStop = 308;

	private int animationStateType = TYPE_AnimationStop;

	/**
	 * Held around each group of javascript: loadUrl calls in posted runnables so one group of
	 * chart calls runs as a unit.
	 */
	private final Object _jsLockObject = new Object();

	/**
	 * Position within _boInstrumentsForSelector, which may be in reverse order of _boInstruments.
	 */
	private int _boInstrumentsSelectIndex = 0;
	private List<Instrument> _boInstruments;
	private List<Instrument> _boInstrumentsForSelector = null;
	private boolean isSoundEnable = true;
	/**
	 * Whether the bet amount should be saved as the default for the current instrument; loaded
	 * from account settings in initInstrumentInfo.
	 */
	private boolean isSaveDefaultChecked = false;

	public List<Instrument> get_boInstruments() {
		return _boInstruments;
	}

	/**
	 * While true, onInvestmentSaveCheckedChange ignores checkbox callbacks, so a view refresh that
	 * changes the checkbox does not overwrite the value just loaded for an instrument.
	 */
	private boolean _disableListenEvent = false;

	/**
	 * Ids of result orders whose close quotation has already been handled by
	 * checkHasShowCloseOrder, so each close price is queued at most once.
	 */
	private ArrayList<UUID> mBOOrderOfFixedClosePrice = new ArrayList<UUID>();

	/**
	 * Does nothing when the id matches the current instrument. Otherwise it stops any sound,
	 * switches the order, reloads the expiration list and save flag, and re-reads the chart cycle
	 * index before reloading the chart. The listen flag is cleared afterwards in both cases.
	 */
	public void onInstrumentChange(Instrument instrumnet) {
		_disableListenEvent = true;
		if (!_newOrder.getInstrument().getId().equals(instrumnet.getId())) {
			stopLocalMp3();
			_newOrder.onInstrumentChange(instrumnet);
			initInstrumentInfo(instrumnet);
			_chartTimeTypeSelected = getChartTimeTypeSelectIndex();
			_viewHolder.prepareLoadChartView();
			_viewHolder.updateView();
		}
		_disableListenEvent = false;
	}

	/**
	 * Persists the flag under "bBOSoundEnable"; commit writes synchronously.
	 */
	private void putSoundSaveSetting() {
		synchronized (this) {
			Context ctx = _activity;

			SharedPreferences prefer = TraderFunc.getSharedPreferences(ctx);
			SharedPreferences.Editor e = prefer.edit();
			e.putBoolean("bBOSoundEnable", isSoundEnable);
			e.commit();
		}
	}

	/**
	 * Defaults to sound on when nothing has been saved.
	 */
	private void getSoundSaveSetting() {
		synchronized (this) {
			Context ctx = _activity;
			SharedPreferences prefer = TraderFunc.getSharedPreferences(ctx);
			isSoundEnable = prefer.getBoolean("bBOSoundEnable", true);
		}
	}

	/**
	 * True when any result order has finished its countdown but is not yet closed; iterates while
	 * holding the account monitor, the same lock checkHasShowCloseOrder uses.
	 */
	private boolean isWaitingOrderClose() {
		Account account = this._newOrder.getAccount();
		synchronized (account) {
			for (BOOrder boOrder : this._newOrder.getBOResultOrders()) {
				if (boOrder.isCountDownTimeFinishAndWaitClose()) {
					Log.d("ChartTest", "isWaitingOrderClose()");
					return true;
				}
			}

			Log.d("ChartTest", " isWaitingOrderClose() = false");
			return false;
		}
	}

	/**
	 * Works in both directions. If prices are blocked, no order is waiting to close and no
	 * confirmation dialog is open, it queues any new close prices and replays the blocked list. If
	 * prices flow but an order is waiting to close, it blocks them until the close price arrives.
	 * Called on each timer tick and from onBOOrderUpdate.
	 */
	public synchronized void checkBlockState() {
		try {
			if (this._newOrder.getInstrument().isQuotationBlock()) {
				if (!isWaitingOrderClose()) {
					if (!mAlertDialogIsShow()) {
						checkHasShowCloseOrder();
						updateBlockPrice();
					}
				}
			} else {
				if (isWaitingOrderClose()) {
					this._newOrder.getInstrument().setQuotationBlock(true);
				}
			}

		} catch (Exception e) {
			Log.e("ChartTest", "checkBlockState", e);
		}
	}

	/**
	 * Looks at result orders that have open/close relations and are not yet recorded. For one on
	 * the current instrument it makes sure prices are blocked and appends the order's close
	 * quotation to the blocking list, so the close price is replayed in order with later prices.
	 * The id is recorded for every instrument, so each order is examined only once.
	 */
	public void checkHasShowCloseOrder() {
		try {

			Account account = this._newOrder.getAccount();
			synchronized (account) {
				for (BOOrder boOrder : this._newOrder.getBOResultOrders()) {
					if (boOrder.OpenCloseRelations.size() > 0) {
						if (!mBOOrderOfFixedClosePrice.contains(boOrder.Id)) {
							if (boOrder.getInstrumentId().equals(this._newOrder.getInstrument().getId())) {
								// block the price
								if (!this._newOrder.getInstrument().isQuotationBlock()) {
									this._newOrder.getInstrument().setQuotationBlock(true);
								}
								this._newOrder.getInstrument().getBlockingList().add(boOrder.getBOCloseOrderQuotation());
							}

							mBOOrderOfFixedClosePrice.add(boOrder.getId());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("ChartTest", "checkBlockState", e);
		}
	}

	/**
	 * Returns the previous value so a caller can restore it afterwards.
	 */
	public boolean setDisableListenEvent(boolean b) {
		boolean old = _disableListenEvent;
		this._disableListenEvent = b;
		return old;
	}

	public void onInvestmentSaveCheckedChange(boolean b) {
		if (!this._disableListenEvent) {
			this.isSaveDefaultChecked = b;
			Log.d("SaveInvestment", "onInvestmentSaveCheckedChange + " + b);
		}
		Log.d("SaveInvestment", "onInvestmentSaveCheckedChange undo ");
	}

	/**
	 * Called after each submit. When checked, it stores the bet lot with the instrument id and
	 * expiration detail; otherwise it stores a null detail and zero for the instrument.
	 */
	public void updateSavedInvestmentDefalutValue() {
		if (this.isSaveDefaultChecked) {
			BigDecimal b = _newOrder.getBetLot();
			_newOrder.getAccount().getSettings().saveInvestmentDefaultValue(_newOrder.getInstrument().getId(), _newOrder.getBOSettingDetail(), b);
			Log.d("SaveInvestment", "setInvestmentSaveChecked + " + _newOrder.getInstrument().getId() + "##" + _newOrder.getBOSettingDetail().getFrequency() + "##" + b);
		} else {
			_newOrder.getAccount().getSettings().saveInvestmentDefaultValue(this._newOrder.getInstrument().getId(), null, BigDecimal.ZERO);
			Log.d("SaveInvestment", "clear InvestmentSaveChecked + " + this._newOrder.getInstrument().getId());
		}

	}

	public boolean isSaveDefaultChecked() {
		Log.d("SaveInvestment", "isSaveDefaultChecked() = " + this._newOrder.getInstrument().getId() + " = " + isSaveDefaultChecked);
		return this.isSaveDefaultChecked;
	}

	/**
	 * The first element of the stored value is compared with zero; any value of zero or above
	 * counts as checked.
	 */
	private boolean isInvestmentSaveChecked(Instrument instrument) {
		boolean b = false;
		BigDecimal[] bm = _newOrder.getAccount().getSettings().getInvestmentDefaultValue(instrument.getId());
		if (bm[0].compareTo(BigDecimal.ZERO) >= 0) {
			b = true;
		}
		Log.d("SaveInvestment", "isInvestmentSaveChecked + " + _newOrder.getInstrument().getId() + " = " + b);
		return b;
	}

	public boolean isSoundEnable() {
		return isSoundEnable;
	}

	/**
	 * Persists at once so the choice survives restarts.
	 */
	public void setSoundEnable(boolean isSoundEnable) {
		this.isSoundEnable = isSoundEnable;
		putSoundSaveSetting();
	}

	/**
	 * Toggles and persists the flag, then changes the volume of a player already running instead
	 * of stopping it, so the clip keeps its position.
	 */
	public void onSoundEnableChange() {
		synchronized (this) {
			this.isSoundEnable = !this.isSoundEnable;
			putSoundSaveSetting();

			if (mediaPlayer != null) {
				if (this.isSoundEnable) {
					mediaPlayer.setVolume(1, 1);
				} else {
					mediaPlayer.setVolume(0, 0);
				}
			}
		}
	}

	public MakeBOOrder get_newOrder() {
		return _newOrder;
	}

	/**
	 * Uses the index kept by initInstrumentInfo and the expiration dialog; with an empty detail
	 * list get throws, which the callers shown here catch.
	 */
	public BOSettingDetail getDetail() {
		return mBOSettingDetails.get(mBODetailSelected);
	}

	/**
	 * The parent activity comes from the trader's activity controller only when it is a
	 * FragmentActivity, and stays null otherwise. An old-style order offers only its own
	 * instrument. Otherwise every account instrument with BO trading enabled is listed. With [A,
	 * B, C] and current A, the reversed selector is [C, B, A] with index 2, and the forward one
	 * has index 0. An instrument not in the list leaves the index at 0.
	 */
	public BOOrderController(FragmentActivity activty, MakeBOOrder order) {
		_activity = activty;
		this._newOrder = order;
		if (TraderApplication.getTrader().getActCtl().getCObject() instanceof FragmentActivity) {
			_parentActivity = (FragmentActivity) TraderApplication.getTrader().getActCtl().getCObject();
		}

		this._boInstruments = new ArrayList<Instrument>();
		this._boInstrumentsForSelector = new ArrayList<Instrument>();

		Instrument ins = this._newOrder.getInstrument();

		if (this._newOrder.isOldBO()) {
			this._boInstruments.add(ins);
			this._boInstrumentsForSelector.add(ins);
			this._boInstrumentsSelectIndex = 0;
		} else {
			for (Instrument instrument : this._newOrder.getAccount().getInstruments()) {
				if (instrument.isBOTraderEnable()) {
					this._boInstruments.add(instrument);
				}
			}

			if (_Rorate_Indicator_Flag) {
				for (int i = this._boInstruments.size() - 1; i >= 0; i--) {
					Instrument instrument = this._boInstruments.get(i);
					this._boInstrumentsForSelector.add(instrument);
					if (ins.getId().equals(instrument.getId())) {
						this._boInstrumentsSelectIndex = this._boInstrumentsForSelector.size() - 1;
					}
				}
			} else {
				for (int i = 0; i < this._boInstruments.size(); i++) {
					Instrument instrument = this._boInstruments.get(i);
					this._boInstrumentsForSelector.add(instrument);
					if (ins.getId().equals(instrument.getId())) {
						this._boInstrumentsSelectIndex = i;
					}
				}
			}

		}

		initInstrumentInfo(ins);
		getSoundSaveSetting();
	}

	/**
	 * indexOf goes by equals; -1, for a detail not in this instrument's list, falls back to the
	 * first entry. The live-price time is reset so the first price for this instrument is not
	 * rejected as stale.
	 */
	private void initInstrumentInfo(Instrument instrument) {
		mBOSettingDetails = instrument.getBOSettings().getDetails();
		mBODetailSelected = mBOSettingDetails.indexOf(this.get_newOrder().getBOSettingDetail());
		if (mBODetailSelected < 0) {
			mBODetailSelected = 0;
		}

		if (this._newOrder.getChartData() != null) {
			this._newOrder.getChartData().init(this._newOrder);
		}

		this._livePriceTime = null;

		tryGetInstrumentIcon(instrument);

		this.isSaveDefaultChecked = isInvestmentSaveChecked(instrument);
	}

	/**
	 * Starting the timer does nothing if the static timer already runs; then the selector and
	 * views show the stored selection.
	 */
	public void onStart() {
		_isStoped = false;
		startCountDownTimerState();

		this.get_viewHolder().setCurrentInstrumentItem(this._boInstrumentsSelectIndex);
		this._viewHolder.updateView();
	}

	/**
	 * Cancels the wait feedback, the shared timer and any sound before marking the controller
	 * stopped.
	 */
	public void onStop() {
		TaskFeedback.getInstance(1, _activity).cancel();
		canclCountDownTimer();
		stopLocalMp3();
		_isStoped = true;
		Log.d(TAG, "onStop()");
	}

	/**
	 * Does the same as onStop, and also stops the expiration-time updater and the view holder.
	 */
	public void onDestroy() {
		TaskFeedback.getInstance(1, _activity).cancel();
		canclCountDownTimer();
		stopLocalMp3();
		stopAutoUpdateAllBOTimeString();

		_isStoped = true;
		get_viewHolder().onStop();
	}

	/**
	 * Always returns true, so the Handler treats every message as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case MSG_ChartWebViewPageFinished:
			startGetChartDataRequest();
			Log.d("onProgressChanged", "progress = MSG_ChartWebViewPageFinished");
			break;

		case MSG_InstrumentSelectorChange:
			Log.d("", "MSG_InstrumentSelectorChange = ");
			setSelectInstrumentIndex(msg.arg1);
			break;

		case MSG_SUBMIT_SUCCESS:
			onSubmitResult(TaskResult.OK);
			break;

		case MSG_SUBMIT_FAILED:
			onSubmitResult(TaskResult.FAILED);
			break;

		case MSG_CancelPopWindow:
			cancelPopWindow();
			break;

		case MSG_OrderExecuted:
			onBOOrderExecuted();
			break;

		case MSG_OrderCanceled:
			canclCountDownTimer();
			this.updateAnimation();
			break;

		case MSG_CANCEL_SUBMITDIALOG_TIMEOUT:
			// arg1 carries the id the dialog had when the timeout was posted, so a timeout for an
			// earlier dialog never closes a newer one.
			if (mAlertDialogIsShow() && msg.arg1 == this.myDialog.getId()) {
				this.cancelSubmitDialog(0);
			}
			Log.d(TAG, "MSG_CANCEL_SUBMITDIALOG_TIMEOUT");
			break;

		case MSG_CANCEL_SUBMITDIALOG_QUOTECHANGE:
			cancelSubmitDialog(R.string.CancelReason_PriceChanged);
			break;

		// 更新选择到期时间的Dialog，目前只有时间
		case MSG_UPDATE_BOTIME_DIALOG:
			// Refills the shared string list in place, then tells the dialog's adapter to redraw
			// with the new remaining times.
			updateExpirationTimeStrings();
			mExpirationTimeAdapter.notifyDataSetChanged();
			break;

		case MSG_InstrumentIconGotten:
			get_viewHolder().updateInstrumentIcon();
			break;

		default:
			break;
		}

		return true;
	}

	public BOOrderActivity.MakeBOOrderViewHolder get_viewHolder() {
		return _viewHolder;
	}

	public void set_viewHolder(BOOrderActivity.MakeBOOrderViewHolder _viewHolder) {
		this._viewHolder = _viewHolder;
	}

	/**
	 * The static Handler of BOOrderActivity, shared by every controller; all chart and UI
	 * runnables are posted to it.
	 */
	public Handler get_ActivityHandler() {
		return BOOrderActivity.__Handler;
	}

	public Message getActivityHandlerMessage(int what) {
		Message msg = BOOrderActivity.__Handler.obtainMessage(what);
		msg.obj = this;
		return msg;
	}

	/**
	 * Attaches this controller as msg.obj; nothing is sent once the controller is stopped.
	 */
	public void sendMessage(int msgType) {
		if (!_isStoped) {
			Message msg = BOOrderActivity.__Handler.obtainMessage(msgType);
			msg.obj = this;
			this.get_ActivityHandler().sendMessage(msg);
		}
	}

	/**
	 * One index used both for the bo_chart_time labels and for ChartDataHolder.TIME_ARRAY_PLACE.
	 */
	private int _chartTimeTypeSelected = 0;

	/**
	 * Opens the app's number picker bounded by the order's amount ValueLimit; on OK the lot is set
	 * and the setting views are refreshed, with errors only logged.
	 */
	public void onBOBetAmountSetting(View v) {
		try {
			if (getDetail() != null) {
				NumberInputData limitNumData = new NumberInputData();
				String title = _activity.getString(R.string.place_pleaseInput);
				title = String.format(title, _activity.getString(R.string.PlacingOrder_BOBetAmount));
				limitNumData.setTitle(title);
				limitNumData.setClearEnable(false);
				ValueLimit valueLimit = _newOrder.getValueLimitOfAmount();
				limitNumData.setValueLimit(valueLimit);

				limitNumData.setOnListener(new NumberInputData.OnBtnClickListener() {
					@Override
					public void onBtnOkClick(BigDecimal newnum) {
						try {
							BOOrderController.this._newOrder.setLot(newnum);
							BOOrderController.this.get_viewHolder().updateViewForSetting();
						} catch (Exception e) {
							Log.e("BOORDER", "", e);
						}
					}
				});
				TraderApplication.getTrader().mTraderData.startNumberPicker(_activity, limitNumData);
			}
		} catch (Exception e) {
			Log.e(TAG, "onBOBetAmountSetting()", e);
		}
	}

	/**
	 * Cycles to the next label and wraps around: with three labels, index 2 becomes 3 % 3 = 0.
	 */
	public void onChartTimeTypeSetting(View view) {
		Button viewTmp = (Button) view;
		String[] chart_times = TraderFunc.getResArray(R.array.bo_chart_time);

		_chartTimeTypeSelected++;
		_chartTimeTypeSelected = _chartTimeTypeSelected % chart_times.length;

		this.setChartTimeTypeSelected(_chartTimeTypeSelected);
		viewTmp.setText(chart_times[_chartTimeTypeSelected]);
	}

	/**
	 * Index 0, or one past TIME_ARRAY_PLACE, selects "1 sec" with the default chart type; any
	 * other index takes its cycle with the place chart type. The chart data is then fetched again.
	 */
	private void setChartTimeTypeSelected(int which) {
		try {
			String selectDataCyle;

			if (which > 0 && which < ChartDataHolder.TIME_ARRAY_PLACE.length) {
				selectDataCyle = ChartDataHolder.TIME_ARRAY_PLACE[which];
			} else {
				selectDataCyle = "1 sec";
			}

			this._newOrder.getChartData().setDataCycle(selectDataCyle);
			if (selectDataCyle.equals("1 sec")) {
				this._newOrder.getChartData().setChartType(ChartDataHolder.DefaultchartType);
			} else {
				this._newOrder.getChartData().setChartType(ChartDataHolder.PlaceChartType);
			}

			startGetChartDataRequest();
		} catch (Exception e) {
			Log.e(TAG, "onChartTimeTypeSetting()", e);
		}
	}

	/**
	 * Returns 0 when the current cycle matches no entry, which is the "1 sec" choice in
	 * setChartTimeTypeSelected.
	 */
	private int getChartTimeTypeSelectIndex() {
		String dataCycle = this._newOrder.getChartData().getDataCycle();
		int which = 0;
		for (int i = 0; i < ChartDataHolder.TIME_ARRAY_PLACE.length; i++) {
			if (dataCycle.equals(ChartDataHolder.TIME_ARRAY_PLACE[i])) {
				which = i;
				break;
			}
		}
		return which;
	}

	public String getChartTimeType() {
		String[] chart_times = TraderFunc.getResArray(R.array.bo_chart_time);
		return chart_times[getChartTimeTypeSelectIndex()];
	}

	public int get_boInstrumentsSelectIndex() {
		return _boInstrumentsSelectIndex;
	}

	public List<Instrument> get_boInstrumentsForSelector() {
		return this._boInstrumentsForSelector;
	}

	/**
	 * Out-of-range indexes are ignored; a valid one goes through onInstrumentChange, which also
	 * ignores the current instrument.
	 */
	public void setSelectInstrumentIndex(int index) {
		if (index < 0 || index >= this._boInstrumentsForSelector.size()) {
			return;
		}

		this._boInstrumentsSelectIndex = index;
		this.onInstrumentChange(this._boInstrumentsForSelector.get(index));
		Log.w("BOOrderController2", "_controller.setSelectInstrumentIndex()" + index);
		return;
	}

	/**
	 * Daemon timer, alive only while the expiration dialog is shown, that posts
	 * MSG_UPDATE_BOTIME_DIALOG every second.
	 */
	private Timer mAutoUpdateBOTimeStringTimer = null;

	/**
	 * Any earlier timer is cancelled first, so at most one posts updates.
	 */
	private void startAutoUpdateAllBOTimeString() {
		if (this.mAutoUpdateBOTimeStringTimer != null) {
			mAutoUpdateBOTimeStringTimer.purge();
			mAutoUpdateBOTimeStringTimer.cancel();
			mAutoUpdateBOTimeStringTimer = null;
		}

		// First run after one second, then every second.
		mAutoUpdateBOTimeStringTimer = new Timer(true);
		mAutoUpdateBOTimeStringTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					Message msg = get_ActivityHandler().obtainMessage(BOOrderController.MSG_UPDATE_BOTIME_DIALOG);
					msg.obj = BOOrderController.this;
					get_ActivityHandler().sendMessage(msg);

				} catch (Exception e) {
					Log.e("BOOrderController", "mAutoUpdateBOTimeStringTimer.TimerTask", e);
				}

			}
		}, 1000, 1000);

	}

	private void stopAutoUpdateAllBOTimeString() {
		if (this.mAutoUpdateBOTimeStringTimer != null) {
			this.mAutoUpdateBOTimeStringTimer.purge();
			this.mAutoUpdateBOTimeStringTimer.cancel();
			this.mAutoUpdateBOTimeStringTimer = null;
		}
	}

	/**
	 * The adapter holds this same list, so it is cleared and refilled in place and never replaced.
	 */
	private final ArrayList<String> mBOTimeStringList = new ArrayList<String>();
	private ExpirationTimeAdapter mExpirationTimeAdapter = null;

	/**
	 * The adapter is built once and reused. Each click applies the chosen detail at once, so OK
	 * only closes the dialog. The updater starts after show and is stopped by the dismiss
	 * listener.
	 */
	public void onExpirationTimeSetting(View v) {
		try {
			updateExpirationTimeStrings();

			if (mExpirationTimeAdapter == null) {
				mExpirationTimeAdapter = new ExpirationTimeAdapter(this);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setTitle(R.string.PlacingOrder_TimeExpired);
			builder.setSingleChoiceItems(mExpirationTimeAdapter, mBODetailSelected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						mBODetailSelected = which;
						_newOrder.setBOSettingDetail(getDetail());
						get_viewHolder().updateViewForSetting();

					} catch (Exception e) {
						Log.e("BOORDER", "", e);
					}
				}
			});

			builder.setPositiveButton(R.string.Ok, null);

			AlertDialog dilalog = builder.create();

			dilalog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					BOOrderController.this.stopAutoUpdateAllBOTimeString();
				}
			});

			dilalog.show();

			this.startAutoUpdateAllBOTimeString();

		} catch (Exception e) {
			Log.e("BOORDER", "", e);
		}
	}

	private void updateExpirationTimeStrings() {
		mBOTimeStringList.clear();
		for (int i = 0; i < mBOSettingDetails.size(); i++) {
			mBOTimeStringList.add(mBOSettingDetails.get(i).getNewExpirationTimeString());
		}
	}

	/**
	 * Single-choice rows for the expiration dialog, reading the controller's live string list; the
	 * controller is kept for its activity, which inflates the rows.
	 */
	static class ExpirationTimeAdapter extends BaseAdapter {
		public ExpirationTimeAdapter(BOOrderController controller) {
			this._controller = controller;
			this._BOTimeStringList = controller.mBOTimeStringList;
		}

		private BOOrderController _controller;
		private List<String> _BOTimeStringList;

		@Override
		public int getCount() {
			return this._BOTimeStringList.size();
		}

		@Override
		public Object getItem(int position) {
			return this._BOTimeStringList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its TextView in the tag, so only new rows are
			// inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(this._controller._activity).inflate(android.R.layout.simple_list_item_single_choice, parent, false);

				TextView text = ((TextView) convertView.findViewById(android.R.id.text1));
				convertView.setTag(text);
			}

			TextView text = (TextView) convertView.getTag();
			text.setText(this._BOTimeStringList.get(position));
			return convertView;
		}
	}

	public void showPlaceChart() {
		TraderFunc.showPlaceChart(_activity, this._newOrder.getInstrument().getId());
	}

	@SuppressLint({ "InlinedApi", "InflateParams" })
	public void onMenuMoreClick(View view) {
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
			mPop = null;
		} else {
			View contentView = null;
			if (view.getTag() == null) {
				contentView = LayoutInflater.from(_activity).inflate(R.layout.layout_menuofheader, null);

				TextView t = (TextView) contentView.findViewById(R.id.text1);
				t.setClickable(true);
				t.setBackgroundResource(R.drawable.backgroud_headerimage_dark);
				t.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startPlaceOrderActivity();
					}
				});

				TextView t2 = (TextView) contentView.findViewById(R.id.text2);
				t2.setVisibility(View.GONE);
				contentView.findViewById(R.id.view_div2).setVisibility(View.GONE);

				view.setTag(contentView);
			} else {
				contentView = (View) view.getTag();
			}

			mPop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

			mPop.setBackgroundDrawable(TraderFunc.getResDrawable(_activity, R.drawable.transparent));

			mPop.setOutsideTouchable(true);
			mPop.showAsDropDown(view);
		}
	}

	/**
	 * Synchronized like the sound methods; safe to call when no popup is showing.
	 */
	private void cancelPopWindow() {
		synchronized (this) {
			if (mPop != null) {
				mPop.dismiss();
				mPop = null;
			}
		}
	}

	/**
	 * When the parent screen is NewOrderActivity, finishing returns to it; otherwise a regular
	 * order screen is started with a converted order before this one finishes.
	 */
	public void startPlaceOrderActivity() {
		try {
			if (_parentActivity != null && _parentActivity instanceof NewOrderActivity) {
				_activity.finish();
			} else {
				TraderApplication.getTrader().startNewOrderActivity(_parentActivity, _newOrder.getNormalPalceNewOrder());
				_activity.finish();
			}

		} catch (Exception e) {
			Log.d(TAG, "startPlaceOrderActivity()", e);
		}

		Log.d(TAG, "startPlaceOrderActivity()");
	}

	private void onBOOrderExecuted() {
		startCountDownTimerState();
	}

	public void updateBOOrderList() {
		try {
			updateBOOrderResultList();
		} catch (Exception e) {
			Log.e(TAG, "updateBOOrderList", e);
		}
	}

	/**
	 * Only for new-style orders. Every Waiting or Executed account order is handed to
	 * addBOResultOrder, and the first result order on the current instrument becomes the active
	 * order. With none, the active order is left as it was.
	 */
	private void updateBOOrderResultList() {
		if (!this._newOrder.isOldBO()) {
			Account account = this._newOrder.getAccount();
			for (BOOrder order : account.getBOOrders().values()) {
				if (order.getBOPhase() == TraderEnums.BOOrderPhase.Waiting || order.getBOPhase() == TraderEnums.BOOrderPhase.Executed) {
					this._newOrder.addBOResultOrder(order);
				}
			}

			if (this._newOrder.getBOResultOrders().size() > 0) {
				for (int i = 0; i < this._newOrder.getBOResultOrders().size(); i++) {
					if (this._newOrder.getBOResultOrders().get(i).getInstrumentId().equals(this._newOrder.getInstrument().Id)) {
						this._newOrder.setActiveBOOrder(this._newOrder.getBOResultOrders().get(i));
						break;
					}
				}
			}
		}
	}

	/**
	 * The progress bar shown here is hidden again in refreshChartWebViewOnChartDataGoted.
	 */
	private void startGetChartDataRequest() {
		this._viewHolder.getProgressBar().setVisibility(View.VISIBLE);
		this._newOrder.getChartDataManager().requestChartPriceDataAsync();
	}

	/**
	 * Without an active order the BO markers are cleared to undefined; with one they are drawn.
	 * The progress bar is hidden even if no chart data arrived.
	 */
	public void refreshChartWebViewOnChartDataGoted() {
		if (this._newOrder.getChartData().isChartgotten()) {
			if (this._newOrder.getActiveBOOrder() == null) {
				refreshBOChartView();
				setBoData(true);
			} else {
				refreshBOChartView();
				setBoData(false);
			}
		}
		this._viewHolder.getProgressBar().setVisibility(View.GONE);

		Log.e(TAG, "refreshChartWebViewOnChartDataGoted()");

	}

	/**
	 * Only posts when a web view exists; posted work runs on the handler in post order.
	 */
	private void initializeChartView() {
		if (_viewHolder.getWebView() != null) {
			get_ActivityHandler().post(new Runnable() {
				@SuppressLint("JavascriptInterface")
				@Override
				public void run() {
					try {
						synchronized (_jsLockObject) {
							String bool = "true";
							String url = "javascript:initialize(" + bool + ")";
							_viewHolder.getWebView().loadUrl(url);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

	// refresh All data for webView not include setTime function
	private void refreshBOChartView() {
		// initialize is posted before the refresh runnable on the same handler, so it runs first.
		// With PriceDecimals 5 and cycle "1 sec" the options read {decimals:5, dataCycle:'1
		// sec',chartType:'<type>'}, and the JSON data is wrapped in single quotes. Setting
		// chart-updated lets updateAllViewsPriceShow start sending live prices.
		synchronized (this) {
			try {
				initializeChartView();

				ChartDataHolder _chartData = this._newOrder.getChartData();
				if (_chartData != null && _chartData.isChartgotten() && _viewHolder.getWebView() != null) {
					get_ActivityHandler().post(new Runnable() {
						@Override
						public void run() {
							try {
								synchronized (_jsLockObject) {
									String optionsFormat = "{decimals:%1$s, dataCycle:'%2$s',chartType:'%3$s'}";
									String data = _newOrder.getChartData().getChartDataJSONString();

									String option = String.format(optionsFormat, _newOrder.getInstrument().PriceDecimals, _newOrder.getChartData().getDataCycle(), _newOrder.getChartData().getChartType());

									String chart_types = ChartDataHolder.getChartType(false, true, false);
									String args = "'" + data + "', " + option + ", " + chart_types;
									String url = "javascript:html5Chart.refresh(" + args + ")";
									TraderLog.d(TAG, "#URL# = " + url);
									TraderLog.d(TAG, "#TYPE# = " + option + ", " + chart_types);
									_viewHolder.getWebView().loadUrl(url);

									_js_setRealTimePrice(_newOrder.getInstrument().getQuotation());

									// The one-second chart is shown at zoom 1.0; every other cycle
									// at 4.0.
									if (_newOrder.getChartData().getDataCycle().equals("1 sec")) {
										String urlZoom = "javascript:html5Chart.zoom('1.0')";
										_viewHolder.getWebView().loadUrl(urlZoom);
									} else {
										String urlZoom = "javascript:html5Chart.zoom('4.0')";
										_viewHolder.getWebView().loadUrl(urlZoom);
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					_chartData.setChartUpdated(true);
					this._viewHolder.getProgressBar().setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Log.d(TAG, "refreshBOChartView", e);
			}
		}
	}

	/**
	 * Only acts on the one-second cycle. Markers are four undefined values when isUndefined is set
	 * or the active order has no price. Otherwise they are price, the first hit result's up/down
	 * flag, and place and settle times as yyyyMMddHHmmss.
	 */
	private void setBoData(final boolean isUndefined) {
		Log.d("setBoData", "setBoData isUndefined = " + isUndefined);
		try {
			if (!this._newOrder.getChartData().getDataCycle().equalsIgnoreCase("1 sec")) {
				Log.d(TAG, "setBoData undefined");
			} else if (_viewHolder.getWebView() != null) {
				get_ActivityHandler().post(new Runnable() {
					 
					@Override
					public void run() {
						try {
							BOOrder boOrder = _newOrder.getActiveBOOrder();
							String boArgsData;

							// With isUndefined false and no active order the runnable does
							// nothing.
							if (isUndefined || boOrder != null) {
								if (isUndefined || boOrder == null || MyStringHelper.isNullOrEmpty(boOrder.getPrice())) {
									boArgsData = "undefined,undefined,undefined,undefined";
									Log.d(TAG, "setBoData undefined");
								} else {
									String formatTimeType = "yyyyMMddHHmmss";
									boolean isRaise = (boOrder.getBOHitResults().get(0)).getUpDown();
									boArgsData = String.format(" %1$s, %2$s, %3$s, %4$s", boOrder.getPrice(), isRaise, TraderFunc.getTime(boOrder.getTime(), formatTimeType), TraderFunc.getTime(boOrder.getBOSettleTime(), formatTimeType));
								}

								synchronized (_jsLockObject) {
									// set real time price
									if (boOrder != null && !MyStringHelper.isNullOrEmpty(boOrder.getPrice())) {

										// The place price is sent as both ask and bid with the
										// place time. A closed order, one with open/close
										// relations, also sends its close quotation.
										String placePriceArgs = String.format("'%1$s','%2$s','%3$s' ", boOrder.getPrice(), boOrder.getPrice(), TraderFunc.getTime(boOrder.getTime(), "yyyyMMddHHmmss"));
										_viewHolder.getWebView().loadUrl("javascript:html5Chart.setRealTimePrice(" + placePriceArgs + ")");
										Log.d("setBoData", "#placePrice# = " + placePriceArgs);

										if (boOrder.getOpenCloseRelations().size() > 0) {
											Quotation boQuotation = boOrder.getBOCloseOrderQuotation();
											String closePriceArgs = String.format("'%1$s','%2$s','%3$s' ", boQuotation.getAsk(), boQuotation.getBid(), TraderFunc.getTime(boQuotation.Timestamp, "yyyyMMddHHmmss"));
											_viewHolder.getWebView().loadUrl("javascript:html5Chart.setRealTimePrice(" + closePriceArgs + ")");
											Log.d("setBoData", "#closePrice# = " + closePriceArgs);
										}
									}

									// set BO data
									String url = "javascript:html5Chart.setBoData(" + boArgsData + ")";
									_viewHolder.getWebView().loadUrl(url);
									Log.d("setBoData", "#URL# = " + url);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				this._viewHolder.getProgressBar().setVisibility(View.GONE);
				this._newOrder.setRefreshedChartBOOrder(true);
			}
		} catch (Exception e) {
			Log.e("setBoData", "setBoTime", e);
		}
	}

	/**
	 * Equal timestamps count as newest, and anything is accepted before the first price.
	 */
	private boolean isNewestPrice(Quotation newQuotation) {
		return (this._livePriceTime == null || !newQuotation.Timestamp.before(this._livePriceTime));
	}

	/**
	 * Only moves forward, so a replayed older quotation never rewinds the time.
	 */
	private void updateLivePriceTime(Date newTime) {
		if (this._livePriceTime == null || newTime.after(this._livePriceTime)) {
			this._livePriceTime = newTime;
		}
	}

	private void showAllBlockPrice() {
		// Only when the chart is ready. The block flag is cleared at once so new quotations flow
		// again. The runnable then replays queued quotations in list order, advancing the live
		// time, and empties the list. If the web view is not ready the block stays.
		if (_viewHolder.isWebViewOk() && this._newOrder.getInstrument().isQuotationBlock()) {
			// unblock the quotationbidaskview
			this._newOrder.getInstrument().setQuotationBlock(false);

			get_ActivityHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (_jsLockObject) {
							for (int i = 0; i < _newOrder.getInstrument().getBlockingList().size(); i++) {
								Quotation quotation = _newOrder.getInstrument().getBlockingList().get(i);
								if (quotation != null) {
									updateLivePriceTime(quotation.Timestamp);
									_js_setRealTimePrice(quotation);
								}
							}

							_newOrder.getInstrument().clearQuotationBlock();
						}

					} catch (Exception e) {
						Log.d("ChartTest", "", e);
					}
				}
			});
		}
	}

	public void updateBlockPrice() {
		try {
			synchronized (this) {
				showAllBlockPrice();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Skipped while prices are blocked, so blocked prices reach the chart only through the
	 * blocking list.
	 */
	public void updateAllViewsPriceShow() {
		try {
			if (!this._newOrder.getInstrument().isQuotationBlock()) {
				Quotation quotation = Quotation.GetCopy(this._newOrder.getInstrument().getQuotation());
				updateAllViewsPriceShow(quotation, true);
			}

		} catch (Exception e) {
			Log.d("ChartTest", "", e);
		}
	}

	/**
	 * Before the chart is ready and updated, only the native price view changes. Afterwards, a
	 * quotation older than the live time is dropped when onlyUpdatePriceHasTime is true; otherwise
	 * chart and price view update in one posted runnable.
	 */
	private void updateAllViewsPriceShow(final Quotation quotation, boolean onlyUpdatePriceHasTime) {
		if (_viewHolder.isWebViewOk() && this._newOrder.getChartData().isChartUpdated()) {
			if (!onlyUpdatePriceHasTime || isNewestPrice(quotation)) {
				updateLivePriceTime(quotation.Timestamp);
				get_ActivityHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							synchronized (_jsLockObject) {
								String args = String.format("'%1$s','%2$s','%3$s' ", quotation.getAsk(), quotation.getBid(), TraderFunc.getTime(quotation.Timestamp, "yyyyMMddHHmmss"));
								_viewHolder.getWebView().loadUrl("javascript:html5Chart.setRealTimePrice(" + args + ")");
								_viewHolder.updatePriceView(quotation);
							}
						} catch (Exception e) {
							Log.d("ChartTest", "", e);
						}
					}
				});
			}
		} else {
			// update viewholder price
			_viewHolder.updatePriceView(quotation);
		}
	}

	/**
	 * Sends "'<ask>','<bid>','<time as yyyyMMddHHmmss>'"; callers run it in a posted runnable
	 * while holding _jsLockObject.
	 */
	private void _js_setRealTimePrice(Quotation quotation) {
		String args = String.format("'%1$s','%2$s','%3$s' ", quotation.getAsk(), quotation.getBid(), TraderFunc.getTime(quotation.Timestamp, "yyyyMMddHHmmss"));
		_viewHolder.getWebView().loadUrl("javascript:html5Chart.setRealTimePrice(" + args + ")");
	}

	/**
	 * Wraps the current confirmation dialog; its id lets timeout messages tell dialogs apart.
	 */
	private MyAlertDialog myDialog = new MyAlertDialog();

	public boolean mAlertDialogIsShow() {
		return myDialog != null && myDialog.isShow();
	}

	/**
	 * resID 0 cancels without a toast. Blocked prices are replayed, since the dialog's block is no
	 * longer needed.
	 */
	public void cancelSubmitDialog(int resID) {
		if (mAlertDialogIsShow()) {
			try {
				myDialog.cancel();

				if (resID > 0) {
					MyToast.makeTextWithIcon(_activity, resID, Toast.LENGTH_SHORT).show();
				}

				this.updateBlockPrice();
				this._viewHolder.updatePriceView(null);
			} catch (Exception e) {
				Log.d(TAG, "cancelSubmitDialog", e);
			}
		}
	}

	/**
	 * A nonzero check code stops without feedback. A submit error string is shown and nothing is
	 * sent. With no confirmation timeout the order goes out at once. Otherwise prices stay blocked
	 * while the dialog is open, and a timeout tagged with the dialog id is posted after
	 * getSpotTradeConfirmTimeOut milliseconds.
	 */
	public void onSubmit(View v, long betOption) {
		_newOrder.setBOBetOption(betOption);
		int errorCode = _newOrder.getCheckSubmitEnableErrorCode();
		if (errorCode == 0) {
			_newOrder.setBOSettleTime(_newOrder.getBOSettingDetail().getExpirationTime());
			String str = _newOrder.getSubmitErrorCode(_activity);
			if (!MyStringHelper.isNullOrEmpty(str)) {
				MyDialogHelper.getAndShowAlertDialog(_activity, null, str, true);
				_viewHolder.updateViewForSetting();
			} else {
				if (_newOrder.getInstrument().getSpotTradeConfirmTimeOut() <= 0) {
					submitBOOrder();
				} else {
					String title = TraderFunc.getResString(R.string.PlacingConfirmation_PleaseConfirm);

					AlertDialog dialog = MyDialogHelper.getAndShowAlertDialog(_activity, title, _newOrder.getSubmitConfirmMsg(), true, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitBOOrder();

							updateBlockPrice();

							myDialog.setIsShow(false);
						}
					}, true);
					myDialog.resetDialog(dialog);

					_newOrder.getInstrument().setQuotationBlock(true);
					Message msg = this.get_ActivityHandler().obtainMessage(BOOrderController.MSG_CANCEL_SUBMITDIALOG_TIMEOUT);
					msg.obj = this;
					msg.arg1 = myDialog.getId();
					this.get_ActivityHandler().sendMessageDelayed(msg, _newOrder.getInstrument().getSpotTradeConfirmTimeOut());

				}
			}
		}
	}

	/**
	 * Stops animation and sound and shows the wait feedback before sending. handleMessage turns
	 * MSG_SUBMIT_SUCCESS and MSG_SUBMIT_FAILED into onSubmitResult. The investment default is
	 * saved right after sending, whatever the outcome.
	 */
	public void submitBOOrder() {
		this.stopAnimation();
		TaskFeedback.getInstance(1, _activity).start(_activity.getString(R.string.str_please_wait));
		TraderApplication.getTrader().SubmitBOOrder(this._newOrder, this);

		this.updateSavedInvestmentDefalutValue();
	}

	/**
	 * The OK path expects an active order. Its hit result is brought up to date with the remaining
	 * countdown before it joins the result list, so the first drawn state matches the timer. The
	 * failure path shows the order's onResult(false) text.
	 */
	public void onSubmitResult(TaskResult result) {
		TaskFeedback.getInstance(1, _activity).cancel();

		if (result == TaskResult.OK) {
			this._newOrder.setRefreshedChartBOOrder(false);
			BOOrder order = this._newOrder.getActiveBOOrder();
			long leftTime = order.getCountDownMillisInFuture();
			order.updateHitResult(leftTime);
			this._newOrder.addBOResultOrder(order);
			this.updateBOOrderList();
			this.get_viewHolder().updateView();
			setBoData(false);
			startAnimation();
		} else {
			String msg;
			boolean bb = false;
			msg = this._newOrder.onResult(bb);

			MyDialogHelper.getAndShowAlertDialog(_activity, null, msg, true);
			this.updateBOOrderList();
			this.get_viewHolder().updateView();
			setBoData(false);
		}
	}

	/**
	 * Order matters: the result list is refreshed before close prices are queued and the block
	 * state is checked, then the chart markers are redrawn.
	 */
	public void onBOOrderUpdate() {
		this.updateBOOrderList();
		checkHasShowCloseOrder();
		checkBlockState();
		setBoData(false);// 设置boTime
	}

	/**
	 * Returns one of the TYPE_Animation states, not a boolean.
	 */
	public int getIsBOOrderAnimStart() {
		return animationStateType;
	}

	/**
	 * At most one player exists; playLocalMp3 releases the previous one first.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Muted clips still play at volume 0, so turning sound on mid-clip is heard. A finished clip
	 * releases itself through the completion listener. Returns null if creating or starting the
	 * player failed.
	 */
	private MediaPlayer playLocalMp3(int mp3ID, boolean isLooping) {
		synchronized (this) {
			try {
				if (mediaPlayer != null) {
					stopLocalMp3();
				}

				MediaPlayer mp = MediaPlayer.create(_activity, mp3ID);
				if (isLooping) {
					mp.setLooping(true);
				}

				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopLocalMp3();
					}
				});

				if (isSoundEnable) {
					mp.setVolume(1, 1);
				} else {
					mp.setVolume(0, 0);
				}

				mp.start();
				mediaPlayer = mp;
			} catch (Exception e) {
				Log.e(TAG, "playLocalMp3", e);
			}
			Log.i(TAG, "playLocalMp3() id = " + mp3ID);
			return mediaPlayer;
		}
	}

	/**
	 * isPlaying can throw for a player in a bad state, so it is checked separately; release is
	 * attempted and the field is set to null in every case.
	 */
	private void stopLocalMp3() {
		synchronized (this) {
			try {
				if (mediaPlayer != null) {
					boolean isPlaying = false;
					try {
						isPlaying = mediaPlayer.isPlaying();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (isPlaying) {
						mediaPlayer.stop();
					}

					mediaPlayer.release();
					Log.i(TAG, "stopLocalMp3()");
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
		}
	}

	private void startAnimation() {
		this.updateAnimation();
	}

	/**
	 * Resets to TYPE_AnimationStop, so the next executed order starts its animation from the
	 * beginning.
	 */
	private void stopAnimation() {
		stopLocalMp3();
		get_viewHolder().updateAnimation(null, 0, 0);
		animationStateType = TYPE_AnimationStop;
	}

	/**
	 * An Executed order with 12 s left goes from Stop to Start with looping bo_10, from 11 to 6 s
	 * it is CountDown, and at 5 s bo_5 plays and LastCountDown begins. At 4 or 3 s bo_5 plays only
	 * if no player exists. A Win, Draw or Lose result after LastCountDown plays bo_win or bo_lose
	 * and enters Result, then steps to Stop and silences.
	 */
	public void updateAnimation() {
		try {
			BOOrder order = this._newOrder.getActiveBOOrder();

			if (order == null) {
				stopLocalMp3();
				this.get_viewHolder().updateAnimation(null, 0, 0);
			} else {
				int second = 0;
				if (order.getBOPhase() == TraderEnums.BOOrderPhase.Waiting) {
					animationStateType = TYPE_AnimationStop;
				} else if (order.getBOPhase() == TraderEnums.BOOrderPhase.Executed) { // order 运行中
					BOOrder.BOHitResult hitResult = order.getBOHitResults().get(0);
					second = hitResult.getSecondsInFuture();

					if (animationStateType == TYPE_AnimationStop) {
						animationStateType = TYPE_AnimationStart;

						playLocalMp3(R.raw.bo_10, true);
						this.get_viewHolder().updateAnimation(order, animationStateType, second);//启动时候，要马上设置一次倒数
					} else if (second <= ANIM_AllCountDownTimes) {
						if (second == ANIM_AllCountDownTimes) {
							playLocalMp3(R.raw.bo_5, false);
						} else if (second > ANIM_AllCountDownTimes - 3) { // 离开再回来时播放倒计时
							if (mediaPlayer == null) {
								playLocalMp3(R.raw.bo_5, false);
							}
						}
						animationStateType = TYPE_AnimationLastCountDown;
					} else {
						if ((mediaPlayer == null) || (!mediaPlayer.isPlaying())) {
							playLocalMp3(R.raw.bo_10, true);
						}

						animationStateType = TYPE_AnimationCountDown;
					}
				} else if (order.getBOPhase() == TraderEnums.BOOrderPhase.Win || order.getBOPhase() == TraderEnums.BOOrderPhase.Draw || order.getBOPhase() == TraderEnums.BOOrderPhase.Lose) {
					if (animationStateType == TYPE_AnimationLastCountDown) {
						playLocalMp3(order.getBOPhase() == TraderEnums.BOOrderPhase.Win ? R.raw.bo_win : R.raw.bo_lose, false);

						animationStateType = TYPE_AnimationResult;
					} else if (animationStateType >= TYPE_AnimationLastCountDown && animationStateType < TYPE_AnimationStop) {
						animationStateType++;
						if (animationStateType == TYPE_AnimationStop) {
							stopLocalMp3();
						}
					}
				} else if (order.getBOPhase() == TraderEnums.BOOrderPhase.Canceled) {
					if (animationStateType == TYPE_AnimationLastCountDown) {
						animationStateType = TYPE_AnimationResult;
					} else if (animationStateType >= TYPE_AnimationLastCountDown && animationStateType < TYPE_AnimationStop) {
						animationStateType++;
						if (animationStateType == TYPE_AnimationStop) {
							stopLocalMp3();
						}
					}
				}

				this.get_viewHolder().updateAnimation(order, animationStateType, second);
				Log.i(TAG, "updateAnimation + this.animationStateType = " + animationStateType + " secondsInFuture = " + second);
			}
		} catch (Throwable e) {
			Log.e("updateAnimation", "updateAnimation()", e);
		}
	}

	/**
	 * Static, so one ticker serves every controller, and cancelling it from any controller stops
	 * it for all.
	 */
	private static CountDownTimer __CountDownTimer = null;

	public void startCountDownTimerState() {
		if (__CountDownTimer == null) {
			// Integer.MAX_VALUE milliseconds is about 24.8 days, so the timer in practice ticks
			// until cancelled.
			long secondInFuture = Integer.MAX_VALUE;
			__CountDownTimer = new CountDownTimer(secondInFuture, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Each tick updates every result order's hit result with its remaining
					// milliseconds, then refreshes the list, result rows, animation and block
					// state.
					for (BOOrder order : _newOrder.getBOResultOrders()) {
						try {
							long second = order.getCountDownMillisInFuture() / 1000;
							order.updateHitResult(order.getCountDownMillisInFuture());
							Log.i(TAG, "seconds remaining : " + second + " Second");
						} catch (Exception e) {
							Log.e(TAG, "__CountDownTimer", e);
						}
					}

					updateBOOrderList();
					get_viewHolder().updateResultItems();
					updateAnimation();
					checkBlockState();
				}

				@Override
				public void onFinish() {
					// A final tick with zero so the last state is shown.
					this.onTick(0);
					Log.i(TAG, "CountDownTimer onFinish()");
				}
			}.start();
			TraderLog.d(TAG, "__CountDownTimer.start()");
		}
	}

	public void canclCountDownTimer() {
		if (__CountDownTimer != null) {
			__CountDownTimer.cancel();
			__CountDownTimer = null;
			Log.i(TAG, "__CountDownTimer.cancel()");
		}
	}

	public FragmentActivity get_parentActivity() {
		return _parentActivity;
	}

	private void tryGetInstrumentIcon(final Instrument instrument) {
		// Checks the order's current instrument; initInstrumentInfo runs after the order switches,
		// so on a change this is the new one. The icon is fetched on a new thread and announced
		// via sendMessage, which drops it once stopped.
		if (this._newOrder.getInstrument().getInstrumentIcon() == null) {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						TraderApplication.getTrader().GetInstrumentIcons(instrument);
						sendMessage(MSG_InstrumentIconGotten);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	}

}
