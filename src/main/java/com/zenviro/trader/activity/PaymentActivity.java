/*
 * Shows a no-title payment dialog where the user enters a deposit in the account currency, picks a
 * pay currency and submits an order. showDialog shows a PaymentFragment, whose view is wired up by
 * a PaymentController. On start the controller posts a delayed message to a shared static Handler,
 * which calls back into it to fetch the supported currencies on a background PaymentTask. When
 * that task succeeds, the first supported currency is chosen, the amount is preset to the minimum
 * deposit and the converted order amount is shown. Edits and currency choices recompute the order
 * amount; submit validates the fields, stores them in the order info and runs a second task whose
 * success may open PaymentResultActivity.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.Payment_Basic;
import com.zenviro.trader.message.Payment_Dinpay;
import com.zenviro.trader.message.Payment_JinQian;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDialogHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

public class PaymentActivity {

	/**
	 * Shows the dialog with an empty argument bundle, tagged in the activity's support fragment
	 * manager by the fragment's simple class name.
	 */
	public static void showDialog(FragmentActivity fragActivity) {
		Bundle args = new Bundle();

		PaymentFragment newFragment = PaymentFragment.newInstance(args);
		newFragment.show(fragActivity.getSupportFragmentManager(),
				PaymentFragment.class.getSimpleName());
	}

	/**
	 * Hosts the payment layout and ties the controller's life to its own: the controller is made
	 * in onCreateView, starts its currency fetch in onStart, and has its pending message and task
	 * dropped in onDestroy.
	 */
	public static class PaymentFragment extends BaseDialogFragment {

		PaymentController _paymentController;
		FragmentActivity _activity;
		View _view;

		public static PaymentFragment newInstance(Bundle args) {
			PaymentFragment f = new PaymentFragment();
			f.setArguments(args);
			return f;
		}

		@SuppressLint("InlinedApi")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Kept so the controller built in onCreateView can use the host activity for dialogs,
			// strings and intents.
			_activity = getActivity();
			if (TraderFunc.getAndroidBuildApiLevel() < 11) {
			}
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.layput_payment, container, false);
			// The controller must exist before onStart, which calls into it; InitWidet finds and
			// wires every view the controller later updates.
			_paymentController = new PaymentController(_activity, _view, this);
			_paymentController.InitWidet();
			return _view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Queues the delayed currency fetch on each start; getPaymentCurrencies cancels any
			// task still running before it makes a new one.
			_paymentController.startUpdateCurrency();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The null check covers a fragment destroyed before its view was created. Only
			// messages carrying this controller are removed, so other controllers sharing the
			// static handler keep theirs.
			if (_paymentController != null) {
				PaymentController.__Handler.removeMessages(
						PaymentController.MSG_notifyGetCurrency, _paymentController);
				if (_paymentController._paymentTask != null) {
					// Cancels a fetch or submit that is still running and drops the reference.
					_paymentController._paymentTask.cancel(true);
					_paymentController._paymentTask = null;
				}
			}
		}
	}

	/**
	 * Holds the form state (order info, both amounts, the chosen pay currency and its index) and
	 * runs the two server steps, fetching currencies and then order info, keeping one PaymentTask
	 * at a time.
	 */
	public static class PaymentController implements Handler.Callback {

		public static final String TYPE_getPaymentCurrencies = "getPaymentCurrencies";
		public static final String TYPE_getPaymentOrderInfo = "getPaymentOrderInfo";

		FragmentActivity _activity;
		View _view;
		BaseDialogFragment _dialgFragment;

		/**
		 * Created as a Payment_JinQian in the constructor; both requests read and fill it, and
		 * onPayInfoGotSuccess relies on that type in its non-Dinpay branch.
		 */
		Payment_Basic _paymentOrderInfo;
		/**
		 * Amount in the account currency, either typed or preset to the minimum deposit.
		 */
		BigDecimal _originalAmount = BigDecimal.ZERO;
		/**
		 * Amount in the pay currency, derived from _originalAmount by exchange2OrderAmount.
		 */
		BigDecimal _orderAmount = BigDecimal.ZERO;
		/**
		 * Gate for onAmountTextChanged. It starts false, so edits do nothing before the first
		 * updateView, and updateView turns it off while writing the fields so its own setText does
		 * not trigger a second conversion.
		 */
		boolean isTextChangeListener = false;

		String[] _currencyNames;
		Button _paycurrencyButton;
		Button _submitButton;

		EditText edt_originalAmount;
		EditText edt_orderAmount;
		EditText edt_rate;
		TextView text_payamount;

		/**
		 * Chosen supported currency; _selectCurrency is its index in getSupportCurrencies and
		 * preselects it in the picker. Both stay unset until the currency fetch succeeds.
		 */
		UUID _payCurrencyID;
		int _selectCurrency;

		PaymentTask _paymentTask;

		/**
		 * 本地message
		 */
		public static final int MSG_notifyGetCurrency = 101;
		public static final int MSG_GetCurrencyBack = 102;
		public static final int MSG_GetPaymentOrderInfoBack = 103;
		/**
		 * Static and shared by all controllers: each message carries its controller in obj, and
		 * any message without one is ignored.
		 */
		private static Handler __Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj instanceof PaymentController) {
					PaymentController controller = (PaymentController) msg.obj;
					controller.handleMessage(msg);
				}
			}
		};

		/**
		 * Only MSG_notifyGetCurrency is acted on; exceptions are logged rather than thrown, and
		 * the message is always reported as handled.
		 */
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_notifyGetCurrency:
					getPaymentCurrencies();
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				Log.e("PaymentActivity",
						"PaymentController.handleMessage(Message msg)", ex);
			}
			return true;
		}

		PaymentController(FragmentActivity fragActivity, View view,
				BaseDialogFragment dialgFragment) {
			this._activity = fragActivity;
			this._view = view;
			this._dialgFragment = dialgFragment;
			_paymentOrderInfo = new Payment_JinQian();
		}

		/**
		 * Presets _originalAmount to the account currency's minimum deposit and, once a pay
		 * currency is chosen, converts it into _orderAmount. It writes no views, so updateView
		 * must follow. For example, a minimum of 100 with a pay-currency RateIn of 6.5 gives an
		 * order amount of 15.38.
		 */
		void InitData() {
			try {
				Currency originalCurrency = this._paymentOrderInfo.getAccount()
						.getCurrency();
				this._originalAmount = originalCurrency.getMinDeposit();

				if (this._payCurrencyID != null) {
					Currency payCurrency = this._paymentOrderInfo.getAccount()
							.getCurrency(this._payCurrencyID);
					this._orderAmount = exchange2OrderAmount(
							this._originalAmount, payCurrency, originalCurrency);
					Log.d("Payment", "InitData() this._orderAmount = "
							+ this._orderAmount);
				}

				Log.d("Payment", "InitData()");
			} catch (Exception ex) {
				Log.e("Payment", "InitData()", ex);
			}
		}

		/**
		 * Finds and wires the views once; the amount fields start empty and are filled only after
		 * the currency fetch succeeds.
		 */
		void InitWidet() {
			ViewHelper.setViewBgDrawable(_view, MyTheme.getLightBgDrawable());

			View layout_header = _view.findViewById(R.id.layout_header);
			TextView titleText = (TextView) layout_header
					.findViewById(R.id.text_title);
			titleText.setText(R.string.approvePayment);

			Button button_headback = (Button) layout_header
					.findViewById(R.id.button_headback);
			button_headback.setVisibility(View.VISIBLE);
			button_headback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_dialgFragment.dismiss();
				}
			});

			EditText edt_currencycode = (EditText) this._view
					.findViewById(R.id.edt_currencycode);
			// The account currency is shown read-only; only the pay currency can change.
			edt_currencycode.setEnabled(false);
			edt_currencycode.setText(this._paymentOrderInfo.getAccount()
					.getCurrency().Name);

			this.edt_originalAmount = (EditText) this._view
					.findViewById(R.id.edt_originalAmount);
			this.edt_orderAmount = (EditText) this._view
					.findViewById(R.id.edt_orderAmount);
			this.edt_rate = (EditText) this._view.findViewById(R.id.edt_rate);
			this.edt_originalAmount.setText("");
			this.edt_orderAmount.setText("");
			this.edt_rate.setText("");

			Currency originalCurrency = this._paymentOrderInfo.getAccount()
					.getCurrency();
			BigDecimal minValue = originalCurrency.getMinDeposit();

			// The hint appears only for a positive minimum, for example ">=100" for a minimum of
			// 100.
			if (minValue != null && minValue.compareTo(BigDecimal.ZERO) > 0) {
				this.edt_originalAmount.setHint(">=" + minValue.toString());
			}

			// Only the original amount is watched; the order amount field is written by code and
			// has no watcher.
			this.edt_originalAmount.addTextChangedListener(_amountWatcher);

			this._paycurrencyButton = (Button) this._view
					.findViewById(R.id.btn_paycurrency);

			this._paycurrencyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPayCurrencyChange(v);
				}
			});

			this._submitButton = (Button) this._view
					.findViewById(R.id.button_submit);
			this._submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSubmit();
				}
			});

			this.text_payamount = (TextView) this._view
					.findViewById(R.id.text_payamount);

			final TextView text_payguide = (TextView) this._view
					.findViewById(R.id.text_payguide);

			// The guide is underlined and opens the configured instruction address with a VIEW
			// intent; with no address it is hidden but still takes its space.
			if (!MyStringHelper.isNullOrEmpty(TraderSetting.getPathSetting()
					.getPaymentInstruction())) {
				text_payguide.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
				text_payguide.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setData(Uri.parse(TraderSetting.getPathSetting()
								.getPaymentInstruction()));
						intent.setAction("android.intent.action.VIEW");
						_activity.startActivity(intent);
					}
				});
			} else {
				text_payguide.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Posts MSG_notifyGetCurrency 200 ms later with this controller as obj, so the static
		 * handler can route it back to handleMessage.
		 */
		public void startUpdateCurrency() {
			Message msg = __Handler.obtainMessage(MSG_notifyGetCurrency);
			msg.obj = this;
			PaymentController.__Handler.sendMessageDelayed(msg, 200L);

		}

		// enable or disable the amount text listener
		private void setTextChangedListenerEnable(boolean _isRegister) {
			this.isTextChangeListener = _isRegister;
		}

		/**
		 * Fills the pay currency name, both amounts, the rate and the pay-amount label from the
		 * current state, recomputing _orderAmount on the way. The watcher gate stays off for the
		 * whole body, so writing edt_originalAmount does not re-enter onAmountTextChanged. The
		 * gate is turned back on even after an exception, which is only logged.
		 */
		public void updateView() {
			setTextChangedListenerEnable(false);

			try {
				if (_paymentOrderInfo != null) {
					if (_paymentOrderInfo.getSupportCurrencies() != null
							&& _paymentOrderInfo.getSupportCurrencies().length > 0) {
						String currencyName = _paymentOrderInfo.getAccount()
								.getCurrency(_payCurrencyID).getName();
						this._paycurrencyButton.setText(currencyName);
					} else {
						this._paycurrencyButton.setText("");
					}
				}

				Currency originalCurrency = this._paymentOrderInfo.getAccount()
						.getCurrency();
				
				Currency currency;
				// With the Dinpay test flag set, the account currency is used as the pay currency,
				// so exchange2OrderAmount takes its same-currency branch and only rounds.
				if(Payment_Dinpay._IS_TEST){
					currency = originalCurrency;
				}else{
					currency = this._paymentOrderInfo.getAccount().getCurrency(_payCurrencyID);
				}

				this.edt_originalAmount.setText(_originalAmount.toString());

				this._orderAmount = exchange2OrderAmount(this._originalAmount,
						currency, originalCurrency);

				this.edt_orderAmount.setText(this._orderAmount.toString());
				Log.d("Payment",
						"updateView() onAmountTextChanged() this.edt_orderAmount = "
								+ this._orderAmount.toString());
				this.edt_rate
						.setText(currency.getRateIn().toString());


				text_payamount.setText(this._activity.getString(R.string.PayAmount) + " (" + currency.Name + ")");

				Log.d("Payment", "updateView()");

			} catch (Exception ex) {
				Log.e("Payment", "updateView()", ex);
			}

			setTextChangedListenerEnable(true);
		}

		/**
		 * Shows an error dialog whose button closes the whole payment dialog, so a failed fetch or
		 * submit ends the flow.
		 */
		private void failed() {
			MyDialogHelper.getAndShowAlertDialog(this._activity, null,
					this._activity.getString(R.string.Error), true,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_dialgFragment.dismiss();
						}
					}, false);
		}

		/**
		 * Runs after the currency fetch. A missing or empty list leaves no pay currency; otherwise
		 * the first supported currency is selected and the picker names are built. InitData must
		 * run before updateView so the preset amount is converted before it is shown.
		 */
		private void getCurrencyIDSuccess() {
			UUID[] ids = _paymentOrderInfo.getSupportCurrencies();
			if (_paymentOrderInfo.getSupportCurrencies() == null
					|| ids.length <= 0) {
				this._payCurrencyID = null;
				Log.e("Payment", "this._payCurrencyID = null");
			} else {
				this._selectCurrency = 0;
				this._payCurrencyID = _paymentOrderInfo.getSupportCurrencies()[this._selectCurrency];
				Log.d("Payment",
						"this._payCurrencyID = "
								+ this._payCurrencyID.toString());

				_currencyNames = new String[ids.length];
				for (int i = 0; i < ids.length; i++) {
					_currencyNames[i] = this._paymentOrderInfo.getAccount()
							.getCurrency(ids[i]).Name;
				}
			}

			this.InitData();
			this.updateView();
		}

		/**
		 * For a non-Dinpay order that the server marked enabled, hands the order info to the
		 * application's control object. It opens PaymentResultActivity only when a pay URL is
		 * present; otherwise nothing visible happens.
		 */
		private void onPayInfoGotSuccess() {
			if (this._paymentOrderInfo.getPaymentType() == Payment_Basic.PaymentType.Dinpay) {
				if (TraderSetting.Is_DinpayEnable()) {
				}
			} else {
				// The cast matches the order info this controller creates, which is a
				// Payment_JinQian.
				Payment_JinQian paymentJinQian = (Payment_JinQian) this._paymentOrderInfo;
				if (paymentJinQian.isPayEnable()) {
					TraderApplication.getTrader().getActCtl()
							.setControlObject(this._paymentOrderInfo);
					if (!MyStringHelper.isNullOrEmpty(paymentJinQian
							.getPayUrl())) {

						Intent intent = new Intent(_activity,
								PaymentResultActivity.class);
						_activity.startActivity(intent);

					}
				}

			}
		}

		/**
		 * Only one task is kept: any running task is cancelled before the currency task starts.
		 */
		public void getPaymentCurrencies() {
			if (this._paymentTask != null) {
				this._paymentTask.cancel(true);
				this._paymentTask = null;
			}

			this._paymentTask = new PaymentTask(this._activity,
					TYPE_getPaymentCurrencies);
			TaskParams params = new TaskParams("Type", TYPE_getPaymentCurrencies);
			this._paymentTask.execute(params);
		}

		/**
		 * Choosing an item changes the id and the selected index, then recalculates the amounts
		 * through updateView.
		 */
		private DialogInterface.OnClickListener _payCurrencyItemListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is an index into the same support list the names were built from, so it
				// maps straight back to an id.
				_payCurrencyID = _paymentOrderInfo.getSupportCurrencies()[which];
				_selectCurrency = which;
				updateView();
			}
		};

		/**
		 * Watches the original amount input
		 */
		private TextWatcher _amountWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fires on every keystroke, so each partial entry is converted at once.
				onAmountTextChanged();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};

		/**
		 * When the form of inputing has been changed, the event will be called
		 */
		private void onAmountTextChanged() {
			// Does nothing until the first updateView enables the gate.
			if (this.isTextChangeListener) {
				try {
					Currency accountCurrency = this._paymentOrderInfo
							.getAccount().getCurrency();
					Currency payCurrency = this._paymentOrderInfo.getAccount()
							.getCurrency(this._payCurrencyID);
					// Text that is not a number, such as an empty field or a lone "-", throws
					// here, and the catch clears the order amount.
					this._originalAmount = new BigDecimal(
							edt_originalAmount.getText().toString());
					_orderAmount = exchange2OrderAmount(_originalAmount,
							payCurrency, accountCurrency);
					this.edt_orderAmount.setText(_orderAmount.toString());
					Log.d("Payment",
							"onAmountTextChanged() this.edt_orderAmount = "
									+ _orderAmount.toString());
				} catch (Exception ex) {
					this.edt_orderAmount.setText("");
					Log.e("Payment", "onAmountTextChanged()", ex);
				}
			}
		}

		/**
		 * Converts the account currency amount to the pay currency amount,
		 * rounded to two decimals.
		 */
		public BigDecimal exchange2OrderAmount(BigDecimal originalAmount,
				Currency payCurrency, Currency accountCurrency) {
			// With the same currency or no pay currency the amount is only rounded, so 99.995
			// becomes 100.00. Otherwise it is divided by the pay currency's RateIn: 100 at a
			// RateIn of 6.5 gives 15.38. A zero RateIn throws ArithmeticException to the caller.
			if (payCurrency == null
					|| payCurrency.getId().equals(accountCurrency.getId())) {
				return originalAmount.setScale(2, RoundingMode.HALF_UP);
			} else {
				return originalAmount.divide(payCurrency.RateIn, 2,
						RoundingMode.HALF_UP);
			}
		}

		/**
		 * 当支付货币币种改变时
		 */
		private void onPayCurrencyChange(View v) {
			// The names are rebuilt each time the picker opens, so they follow the current support
			// list.
			if (this._paymentOrderInfo != null) {
				UUID[] ids = _paymentOrderInfo.getSupportCurrencies();
				if (this._paymentOrderInfo.getSupportCurrencies() != null
						&& ids.length > 0) {

					this._currencyNames = new String[ids.length];
					for (int i = 0; i < ids.length; i++) {
						
						// Under the Dinpay test flag the names come from the index instead of a
						// currency lookup.
						if(Payment_Dinpay._IS_TEST){
							_currencyNames[i] = "Test Cur" + i;
						}else{
							_currencyNames[i] = _paymentOrderInfo.getAccount()
									.getCurrency(ids[i]).Name;
						}
					}

					// The list preselects _selectCurrency. Choosing an item updates at once
					// through _payCurrencyItemListener; the confirm button only redraws again.
					AlertDialog dialog = new AlertDialog.Builder(this._activity)
							.setSingleChoiceItems(_currencyNames,
									this._selectCurrency,
									_payCurrencyItemListener)
							.setNegativeButton(
									R.string.PlacingConfrimation_Confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											updateView();
										}
									}).create();
					dialog.show();
				}
			}
		}

		/**
		 * 支付流程事件
		 */
		private void onSubmit() {
			// Validation also copies the parsed amounts into the order info, so the order-info
			// request sends what the user entered.
			if (this.checkInput()) {
				if (this._paymentTask != null) {
					this._paymentTask.cancel(true);
					this._paymentTask = null;
				}

				this._paymentTask = new PaymentTask(this._activity,
						TYPE_getPaymentOrderInfo);
				TaskParams params = new TaskParams("Type",
						TYPE_getPaymentOrderInfo);
				this._paymentTask.execute(params);
			} else {
				// Invalid input shows a message and starts no task.
				MyDialogHelper.showDialog(this._activity,
						this._activity.getString(R.string.PaymentInfoError));
			}

		}

		/**
		 * 检查输入情况
		 */
		private boolean checkInput() {
			// Both fields must parse, a pay currency must be chosen, the original amount must
			// reach the minimum deposit and be positive, and the order amount must be positive.
			// With a minimum of 100, an entry of 50 fails and 100 passes. A parse error or any
			// other exception is logged and counts as invalid.
			try {
				this._originalAmount = new BigDecimal(
						edt_originalAmount.getText().toString());
				// The order amount is taken from its field as shown, not recomputed here.
				this._orderAmount = new BigDecimal(edt_orderAmount.getText()
						.toString());

				BigDecimal minDeposit = _paymentOrderInfo.getAccount()
						.getCurrency().getMinDeposit();
				if (this._payCurrencyID != null
						&& this._originalAmount.compareTo(minDeposit) >= 0
						&& this._originalAmount.compareTo(BigDecimal.ZERO) > 0
						&& this._orderAmount.compareTo(BigDecimal.ZERO) > 0) {

					this._paymentOrderInfo.setAmount(this._payCurrencyID,
							this._originalAmount, this._orderAmount);
					return true;
				}
			} catch (Exception ex) {
				Log.e("Payment", "checkInput", ex);
			}

			return false;
		}

		/**
		 * mType picks which request runs in the background and which success handler runs
		 * afterwards; for either type, a result other than OK shows the error dialog.
		 */
		private class PaymentTask extends SampleTask {

			private String mType;

			public PaymentTask(Context context) {
				super(context);
			}

			public PaymentTask(Context context, String type) {
				super(context);
				mType = type;
			}

			@Override
			public void onPostExecuteResult(TaskResult result) {
				if (result == TaskResult.OK) {
					if (mType.equals(TYPE_getPaymentCurrencies)) {
						getCurrencyIDSuccess();
					} else if (mType.equals(TYPE_getPaymentOrderInfo)) {
						onPayInfoGotSuccess();
					}

				} else {
					failed();
				}
			}

			@Override
			public void onTaskCancelled() {
			}

			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				try {
					if (mType.equals(TYPE_getPaymentCurrencies)) {
						SampleRequest request = SampleRequest
								.getPaymentCurrenciesRequest(_paymentOrderInfo);
						request.onRequest();
					} else if (mType.equals(TYPE_getPaymentOrderInfo)) {
						SampleRequest request = SampleRequest
								.getPaymentOrderInfoRequest(_paymentOrderInfo);
						request.onRequest();

					}
				} catch (Exception e) {
					e.printStackTrace();
					return TaskResult.FAILED;
				} catch (Throwable e) {
					e.printStackTrace();
					return TaskResult.FAILED;
				}
				return TaskResult.OK;
			}
		}
	}

}
