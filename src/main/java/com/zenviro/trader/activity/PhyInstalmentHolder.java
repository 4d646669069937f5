/*
 * Drives the physical-instalment page of an order. It binds the spinners, buttons and fields in a
 * supplied view to a PhyInstalmentController created for the order, and recomputes market value,
 * loan, fee, discount and the repayment schedule whenever a selection or the down payment changes.
 * The controller holds the chosen type, frequence, period and recalculate options, and receives
 * the computed schedule and totals. The down payment is kept in display units and converted for
 * calculation in tryCaculateAndUpdateUI, which also writes the order's instalment info and
 * refreshes every displayed figure.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.InstalmentCaculateResult;
import com.zenviro.trader.data.InstalmentCaculator;
import com.zenviro.trader.data.InstalmentDetail;
import com.zenviro.trader.data.InstalmentInfo;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.InstalmentSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.widget.MySpinner;
import com.zenviro.trader.widget.MySpinnerAdapter;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class PhyInstalmentHolder {

	private TextView title;
	private View viewRecalucate;
	private View layoutRecalucate;
	private MySpinner spinnerInstalmentTypes;
	private MySpinner spinnerPeriods;
	private MySpinner spinnerRecalucate;
	private Button downPaymentButton;

	private MySpinner spinnerInstalmentFrequences;

	private EditText priceText;
	private EditText lotText;
	private TextView text_downpaymentbase;

	private EditText marketValueText;
	private EditText rateText;
	private EditText loanAmountText;
	private EditText paymentDiscountText;
	private View paymentDiscountlayout;
	private TextView lotTitleText;

	private Activity mActivity;
	private Account mAccout;
	private Instrument mInstrument;
	private InstalmentSetting mInstalmentSetting;
	private InstalmentPolicyDetail mInstalmentPolicyDetail;
	private MakeOrder mNewOrder;
	/**
	 * Down payment in display units at scale 1: a percentage for the percentage basis (a policy
	 * minimum of 0.25 is held as 25.0), otherwise the raw per-lot value. It stays zero when the
	 * controller has no policy detail at construction.
	 */
	private BigDecimal mDownPayment = BigDecimal.ZERO;
	private PhyInstalmentController mPhyInstalmentController;
	/**
	 * Root view passed in; InitView looks up every widget in it and applies the theme background
	 * to it.
	 */
	public View _view;
	/**
	 * One listener is shared by all four spinners and tells them apart by comparing the source
	 * spinner's id with each field's id.
	 */
	private AdapterView.OnItemSelectedListener mSpinnerSelectedListener;

	/**
	 * initData must run before InitView, because InitView needs the controller to fill the
	 * spinners and the policy detail to choose the down-payment unit label.
	 */
	public PhyInstalmentHolder(View view, MakeOrder newOrder, Activity activity) {
		_view = view;
		mNewOrder = newOrder;
		mActivity = activity;

		initData();
		InitView(view);
	}

	private void initData() {
		mAccout = TraderApplication.getTrader().getAccount();
		mInstrument = mNewOrder.getInstrument();
		mInstalmentSetting = mInstrument.getInstalmentSettings();

		// The activity is cast to FragmentActivity for the controller, so a plain Activity here
		// would throw ClassCastException.
		mPhyInstalmentController = new PhyInstalmentController((FragmentActivity) mActivity, mNewOrder);
		mInstalmentPolicyDetail = mPhyInstalmentController.getInstalmentPayDetail();
		if (mInstalmentPolicyDetail != null) {
			mDownPayment = mInstalmentPolicyDetail.get_MinDownPayment();
			// A percentage-based down payment is kept and shown in percent
			if (mInstalmentPolicyDetail.get_DownPaymentBasis().equals(TraderEnums.DownPaymentBasis.PercentageOfAmount)) {
				// Example: a minimum of 0.25 becomes 25.00, then 25.0 after HALF_UP at one
				// decimal.
				mDownPayment = mDownPayment.multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP);
			} else {
				mDownPayment = mDownPayment.setScale(1, RoundingMode.HALF_UP);
			}
		}
	}

	private void InitView(View view) {
		MyTheme.setMainBg(_view);

		title = (TextView) view.findViewById(R.id.text_title);
		title.setText(R.string.Physical_Instalment);

		Button btnBack = (Button) view.findViewById(R.id.button_headback);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back only switches the order's flipper to page 0 and leaves the current
				// instalment selections in the controller.
				onFinish(true);
			}
		});

		Button btnRight = (Button) view.findViewById(R.id.button_right);
		btnRight.setText(R.string.Next);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next asks the controller to show the schedule last stored by
				// tryCaculateAndUpdateUI.
				mPhyInstalmentController.showInstalmentDetails(true);
			}
		});

		lotTitleText = (TextView) view.findViewById(R.id.lotTitleText);
		lotText = (EditText) view.findViewById(R.id.edit1);
		priceText = (EditText) view.findViewById(R.id.edit2);
		text_downpaymentbase = (TextView) view.findViewById(R.id.text_downpaymentbase);
		// With no policy detail at construction, the unit label keeps whatever the layout defines.
		if (mInstalmentPolicyDetail != null) {
			if (mInstalmentPolicyDetail.get_DownPaymentBasis().equals(TraderEnums.DownPaymentBasis.PercentageOfAmount)) {
				text_downpaymentbase.setText("%");
			} else {
				text_downpaymentbase.setText(R.string.Physical_PerLot);
			}
		}

		downPaymentButton = (Button) view.findViewById(R.id.button_downppayment);
		downPaymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDownpaymentClick(v);
			}
		});

		marketValueText = (EditText) view.findViewById(R.id.edit4);
		rateText = (EditText) view.findViewById(R.id.edit5);
		loanAmountText = (EditText) view.findViewById(R.id.edit6);
		paymentDiscountText = (EditText) view.findViewById(R.id.edit7);
		paymentDiscountlayout = view.findViewById(R.id.layout_PaymentDiscount);

		mSpinnerSelectedListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spinner, View itemView, int itemID, long rowId) {
				int spinnerID = spinner.getId();
				// The controller and the periods adapter are changed only when the picked index
				// differs from the stored one. This keeps the current period list when the same
				// frequence is selected again.
				if (spinnerID == spinnerInstalmentFrequences.getId()) {
					if (itemID != mPhyInstalmentController.getInstalmentFrequenceSelected()) {
						mPhyInstalmentController.setInstalmentFrequenceSelected(itemID);
						mPhyInstalmentController.onInstalmentFrequenceChanged();
						// The available periods depend on the chosen frequence
						ArrayAdapter<String> adapter = MySpinnerAdapter.newInstance(
								mActivity, R.layout.layout_myspinner, mPhyInstalmentController.getPeriods());
						adapter.setDropDownViewResource(R.layout.layout_spinner_item);
						spinnerPeriods.setAdapter(adapter);
					}
					// The visibility of the recalculate row and its divider is set on every
					// frequence selection, including a repeat of the current one.
					if (mPhyInstalmentController.getInstalmentFrequence() == 3) {
						layoutRecalucate.setVisibility(View.GONE);
						viewRecalucate.setVisibility(View.GONE);
					} else {
						layoutRecalucate.setVisibility(View.VISIBLE);
						viewRecalucate.setVisibility(View.VISIBLE);
					}

					// The frequence branch calculates here and again after the branch chain, so a
					// frequence change recomputes twice.
					tryCaculateAndUpdateUI();
				} else if (spinnerID == spinnerInstalmentTypes.getId()) {
					mPhyInstalmentController.setInstalmentTypeSelected(itemID);

				} else if (spinnerID == spinnerPeriods.getId()) {
					// Picking a period selects a new policy detail, whose down-payment limits can
					// differ from the previous one.
					mPhyInstalmentController.setInstalmentPayDetailSelected(itemID);
					mInstalmentPolicyDetail = mPhyInstalmentController.getInstalmentPayDetail();
					if (mInstalmentPolicyDetail != null) {
						BigDecimal maxDownpayment;
						BigDecimal minDownpayment;
						if (mInstalmentPolicyDetail.get_DownPaymentBasis().equals(TraderEnums.DownPaymentBasis.PercentageOfAmount)) {
							maxDownpayment = mInstalmentPolicyDetail.get_MaxDownPayment().multiply(
									new BigDecimal(100));
							minDownpayment = mInstalmentPolicyDetail.get_MinDownPayment().multiply(
									new BigDecimal(100));
						} else {
							maxDownpayment = mInstalmentPolicyDetail.get_MaxDownPayment();
							minDownpayment = mInstalmentPolicyDetail.get_MinDownPayment();
						}
						// Reset the down payment to the minimum when it falls outside the new limits
						if (mDownPayment.compareTo(maxDownpayment) > 0 || mDownPayment.compareTo(minDownpayment) < 0) {
							mDownPayment = minDownpayment.setScale(1, RoundingMode.HALF_UP);
							if (downPaymentButton != null) {
								downPaymentButton.setText(mDownPayment.toString());
							}
						}
					}

				} else if (spinnerID == spinnerRecalucate.getId()) {
					mPhyInstalmentController.setRecalculateRateTypeSelected(itemID);
				}

				tryCaculateAndUpdateUI();

			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
				Toast.makeText(mActivity, "onNothingSelected", Toast.LENGTH_LONG).show();

			}

		};

		spinnerInstalmentTypes = (MySpinner) view.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = MySpinnerAdapter.newInstance(mActivity, R.layout.layout_myspinner, mPhyInstalmentController.getInstalmentTypes());
		adapter.setDropDownViewResource(R.layout.layout_spinner_item);
		spinnerInstalmentTypes.setAdapter(adapter);
		spinnerInstalmentTypes.setOnItemSelectedListener(mSpinnerSelectedListener);

		spinnerPeriods = (MySpinner) view.findViewById(R.id.spinner2);
		ArrayAdapter<String> adapter2 = MySpinnerAdapter.newInstance(mActivity, R.layout.layout_myspinner, mPhyInstalmentController.getPeriods());
		adapter2.setDropDownViewResource(R.layout.layout_spinner_item);
		spinnerPeriods.setAdapter(adapter2);
		spinnerPeriods.setOnItemSelectedListener(mSpinnerSelectedListener);

		viewRecalucate = view.findViewById(R.id.view_div3);
		layoutRecalucate = view.findViewById(R.id.layout3);
		spinnerRecalucate = (MySpinner) view.findViewById(R.id.spinner3);
		ArrayAdapter<String> adapter3 = MySpinnerAdapter.newInstance(mActivity, R.layout.layout_myspinner, mPhyInstalmentController.getRecalucateTypes());
		adapter3.setDropDownViewResource(R.layout.layout_spinner_item);
		spinnerRecalucate.setAdapter(adapter3);
		spinnerRecalucate.setOnItemSelectedListener(mSpinnerSelectedListener);

		// The shared listener dereferences this field first, so all four spinner fields must be
		// assigned before any selection callback arrives.
		spinnerInstalmentFrequences = (MySpinner) view.findViewById(R.id.spinner_add1);
		ArrayAdapter<String> adapter_add1 = MySpinnerAdapter.newInstance(mActivity, R.layout.layout_myspinner, mPhyInstalmentController.getInstalmentFrequenceTypeStrings());
		adapter_add1.setDropDownViewResource(R.layout.layout_spinner_item);
		spinnerInstalmentFrequences.setAdapter(adapter_add1);
		spinnerInstalmentFrequences.setOnItemSelectedListener(mSpinnerSelectedListener);

		Button btnSubmit = (Button) view.findViewById(R.id.button_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
	}

	/**
	 * Opens the shared number picker bounded by the policy's limits in the same display units as
	 * mDownPayment, with step 0.1 and one decimal. Nothing happens when there is no policy detail.
	 */
	private void onDownpaymentClick(View v) {
		if (mInstalmentPolicyDetail != null) {
			BigDecimal unit = new BigDecimal("0.1");
			BigDecimal defaultDownpayment = mDownPayment;
			BigDecimal minDownpayment;
			BigDecimal maxDownpayment;
			if (mInstalmentPolicyDetail.get_DownPaymentBasis().equals(TraderEnums.DownPaymentBasis.PercentageOfAmount)) {
				maxDownpayment = mInstalmentPolicyDetail.get_MaxDownPayment().multiply(new BigDecimal(100));
				minDownpayment = mInstalmentPolicyDetail.get_MinDownPayment().multiply(new BigDecimal(100));
			} else {
				maxDownpayment = mInstalmentPolicyDetail.get_MaxDownPayment();
				minDownpayment = mInstalmentPolicyDetail.get_MinDownPayment();
			}
			NumberInputData numberInputData = new NumberInputData();
			numberInputData.setTitle(R.string.place_pleaseInputDownpayment);
			ValueLimit valuelimit = new ValueLimit(defaultDownpayment, maxDownpayment, minDownpayment, unit);
			valuelimit.setDecimalLen(1);
			numberInputData.setValueLimit(valuelimit);
			numberInputData.setClearEnable(false);
			numberInputData.setOnListener(new NumberInputData.OnBtnClickListener() {
				@Override
				public void onBtnOkClick(BigDecimal newValue) {
					// Ignore an empty result
					if (newValue == null) {
						return;
					}
					// The accepted value replaces the down payment as given. The schedule is then
					// rebuilt through update.
					mDownPayment = newValue;
					downPaymentButton.setText(newValue.toString());
					update();
				}
			});

			TraderApplication.getTrader().mTraderData.startNumberPicker(mActivity, numberInputData);
		}
	}

	/**
	 * Public entry for callers outside this page; it runs the same recalculation as the spinner
	 * listener.
	 */
	public void update() {
		tryCaculateAndUpdateUI();
	}

	/**
	 * Recomputes the schedule and all displayed figures from the current order, policy detail and
	 * down payment. The instalment info is updated only once the schedule is calculated. Any
	 * exception, such as a null policy detail, is logged and clears the stored schedule.
	 */
	public void tryCaculateAndUpdateUI() {
		try {

			InstalmentInfo instalmentInfo = mNewOrder.getInstalmentInfo();
			mInstalmentPolicyDetail = mPhyInstalmentController.getInstalmentPayDetail();

			int instrumentCurrencyDecimals;
			// Amounts round to the instrument's currency decimals for multi-currency accounts and
			// to the account currency's decimals otherwise.
			if (mAccout.IsMultiCurrency) {
				instrumentCurrencyDecimals = mInstrument.getCurrencyDecimal();
			} else {
				instrumentCurrencyDecimals = mAccout.getCurrency().Decimals;
			}

			String livePrice = mNewOrder.getLivePriceForPhysical();
			BigDecimal downPaymentbyValue;
			BigDecimal marketValue, fee, paymentDiscount, downPaymentAmount;
			BigDecimal[] values;
			// Percentages are converted back to a fraction before calculating
			if (mInstalmentPolicyDetail.get_DownPaymentBasis().equals(TraderEnums.DownPaymentBasis.PercentageOfAmount)) {
				// Dividing by 100 always gives a terminating decimal, so the unscaled divide
				// cannot throw. Example: 25.0 becomes 0.25, stored as 0.250.
				downPaymentbyValue = mDownPayment.divide(new BigDecimal(100)).setScale(3,
						RoundingMode.HALF_UP);
			} else {
				downPaymentbyValue = mDownPayment.setScale(1, RoundingMode.HALF_UP);
			}
			// The returned array is read by position: market value, fee, payment discount, then
			// down-payment amount.
			values = InstalmentInfo.caculate_MarketValue_Fee_Discount_PayAmount(mInstrument, mInstalmentPolicyDetail,
					downPaymentbyValue, mNewOrder.getLot(), mNewOrder.getLivePriceForPhysical());
			marketValue = values[0];
			fee = values[1];
			paymentDiscount = values[2];
			downPaymentAmount = values[3];

			// The financed principal is what remains after the down payment. For example, a market
			// value of 1000 with a 250 down payment gives a loan of 750.
			BigDecimal loanAmount = marketValue.subtract(downPaymentAmount);

			BigDecimal interestRate = mInstalmentPolicyDetail.get_InterestRate();
			boolean isInstalmentPrice = true;
			// The flag is fixed to true, so the schedule is rebuilt on every call that reaches
			// this point.
			if (isInstalmentPrice) {
				InstalmentCaculateResult instalmentCaculateResult = null;
				Currency currency = null;
				// The down payment may count as the first instalment
				int period = mInstalmentPolicyDetail.get_Period()
						- (mInstalmentSetting.IsDownPayAsFirstPay ? 1 : 0);
				int frequence = mInstalmentPolicyDetail.get_Frequence();
				// Zero or negative periods give an empty schedule with zero totals. An instalment
				// type other than the two handled leaves the result null, so the next dereference
				// throws and the catch clears the stored details.
				if (period <= 0) {
					instalmentCaculateResult = new InstalmentCaculateResult(BigDecimal.ZERO, BigDecimal.ZERO,
							BigDecimal.ZERO, new ArrayList<InstalmentDetail>());
				} else if (mPhyInstalmentController.getInstalmentType() == TraderEnums.InstalmentType.EqualInstalment) {
					instalmentCaculateResult = InstalmentCaculator.CalculateEqualInstalment(currency,
							loanAmount, frequence, period, mInstalmentPolicyDetail.get_InterestRate(),
							instrumentCurrencyDecimals);
				} else if (mPhyInstalmentController.getInstalmentType() == TraderEnums.InstalmentType.EqualPrincipal) {
					instalmentCaculateResult = InstalmentCaculator.CalculateEqualPrincipal(currency,
							loanAmount, frequence, period, mInstalmentPolicyDetail.get_InterestRate(),
							instrumentCurrencyDecimals);
				}
				ArrayList<InstalmentDetail> details = instalmentCaculateResult.get_InstalmentDetails();

				// Total interest is summed from the per-period details. For example, 750 principal
				// with 30 interest gives a total amount of 780.
				BigDecimal totalInstrest = BigDecimal.ZERO;
				for (InstalmentDetail detail : details) {
					totalInstrest = totalInstrest.add(detail.getInterest());
				}
				mPhyInstalmentController.setInstalmentDetails(details);
				mPhyInstalmentController.setTotalPrincipal(loanAmount);
				mPhyInstalmentController.setTotalInstrest(totalInstrest);
				mPhyInstalmentController.setTotalAmount(loanAmount.add(totalInstrest));
			}
			// The order's instalment info receives the converted down payment (the fraction for
			// the percentage basis), not the displayed one.
			instalmentInfo.update(mInstalmentPolicyDetail, downPaymentbyValue,
					mPhyInstalmentController.getInstalmentType(),
					mPhyInstalmentController.getRecalculateRateType(), fee,
					TraderEnums.PaymentMode.Instalment);
			instalmentInfo.setDownPaymentAmount(downPaymentAmount);
			instalmentInfo.setDownPaymentBasis(mInstalmentPolicyDetail._downPaymentBasis);
			lotTitleText.setText(mNewOrder.getLotTitleString());
			lotText.setText(mNewOrder.getCommitOrder().getLotString());
			priceText.setText(livePrice);
			downPaymentButton.setText(mDownPayment.toString());
			marketValueText.setText(DecimalHelper.getAccountCurrencyValueShow(marketValue, mAccout, mInstrument));
			// The rate is shown as a percentage scaled to the currency decimals, so 0.05 is
			// displayed from 5 with a trailing percent sign.
			rateText.setText(DecimalHelper.trySetScale(interestRate.multiply(new BigDecimal(100)), instrumentCurrencyDecimals)
					+ "%");

			loanAmountText.setText(DecimalHelper.getAccountCurrencyValueShow(loanAmount, mAccout, mInstrument));
			// The discount row appears only for a positive discount; a zero or negative value
			// hides it.
			if (paymentDiscount.compareTo(BigDecimal.ZERO) > 0) {
				paymentDiscountlayout.setVisibility(View.VISIBLE);
				paymentDiscountText.setText(DecimalHelper.getAccountCurrencyValueShow(paymentDiscount, mAccout, mInstrument));
			} else {
				paymentDiscountlayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// A failure anywhere above, for instance a null policy detail, leaves the fields with
			// their previous text. Only the controller's schedule is cleared.
			Log.e("PhyInstalmentHolder", "updateView()", e);
			mPhyInstalmentController.clearInstalmentDetails();
		}

	}

	/**
	 * Submission is delegated to the order's own controller; this page adds no validation of its
	 * own.
	 */
	private void onSubmit() {
		mNewOrder.getContraller().submitOrder();

	}

	/**
	 * Both UI modes return to flipper page 0, and the cancel argument does not change the outcome.
	 */
	private void onFinish(boolean cancel) {
		if (TraderSetting.isPadUI()) {
			mNewOrder.getContraller().setShowFlipper(0);
		} else {
			mNewOrder.getContraller().setShowFlipper(0);
		}
	}

	public PhyInstalmentController getPhyInstalmentController() {
		return mPhyInstalmentController;
	}

	/**
	 * The listeners read this field when each event arrives, so later events go to the replacement
	 * controller. The policy detail stays as before until the next recalculation reloads it.
	 */
	public void setPhyInstalmentController(PhyInstalmentController mPhyInstalmentController) {
		this.mPhyInstalmentController = mPhyInstalmentController;
	}

}
