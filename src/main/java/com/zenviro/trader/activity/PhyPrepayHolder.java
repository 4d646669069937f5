/*
 * Drives the advance-payment screen of a physical order. It reads the instrument's instalment
 * policy and keeps a down payment the user can change. From that it shows the total market value,
 * the advance amount, the remaining amount and any discount. The constructor loads the policy
 * before binding widgets, because widget setup reads it to label the down-payment unit. Each
 * updateView call recomputes the amounts through InstalmentInfo and writes them into the order's
 * InstalmentInfo. The down-payment button opens a number picker whose OK result replaces the
 * stored value and refreshes the view.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.InstalmentInfo;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.widget.MyButton;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PhyPrepayHolder {
	private Activity _activity;
	public View _view;
	private TextView title;
	private MakeOrder mNewOrder;
	private Instrument mInstrument;
	private Account mAccout;
	private EditText lotText, PriceText;
	private InstalmentPolicyDetail instalmentPolicyDetail;
	private TextView text_downpaymentbase;
	private MyButton downPaymentButton;
	private EditText totalMarketValueText, advanceAmountText, RemainAmountText;
	private View paymentDiscountlayout;
	private EditText  paymentDiscountText;

	/**
	 * Held in display units. For PercentageOfAmount policies it is a percent with one decimal, so
	 * a stored 0.2 becomes 20.0; otherwise it is the amount at one decimal. It stays zero when no
	 * policy is found.
	 */
	private BigDecimal mDownPayment = BigDecimal.ZERO;
	
	public PhyPrepayHolder(View view, MakeOrder newOrder, Activity _Activity) {
		_view = view;
		_activity = _Activity;
		mNewOrder = newOrder;
		// Order matters: InitWidget reads instalmentPolicyDetail, which only initData sets.
		initData();
		InitWidget(view);
	}

	public void InitWidget(View container) {

		MyTheme.setMainBg(container);
		title = (TextView) container.findViewById(R.id.text_title);
		title.setText(R.string.Physical_AdvancePayment);

		Button btnBack = (Button) container.findViewById(R.id.button_headback);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFinish(true);
			}
		});

		Button btnRight = (Button) container.findViewById(R.id.button_right);
		btnRight.setText(R.string.Confirm);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFinish(false);
			}
		});

		lotText = (EditText) container.findViewById(R.id.edit0);
		PriceText = (EditText) container.findViewById(R.id.edit1);

		text_downpaymentbase = (TextView)container.findViewById(R.id.text_downpaymentbase);
		// With no policy the unit label keeps whatever text the layout gives it.
		if (instalmentPolicyDetail != null) {
			if (instalmentPolicyDetail.get_DownPaymentBasis().equals(TraderEnums.DownPaymentBasis.PercentageOfAmount)) {
				text_downpaymentbase.setText("%");
			} else {
				text_downpaymentbase.setText(R.string.Physical_PerLot);
			}
		}
		downPaymentButton = (MyButton) container.findViewById(R.id.button_downppayment);
		downPaymentButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onDownpaymentClick(v);
			}});

		totalMarketValueText = (EditText) container.findViewById(R.id.edit3);
		advanceAmountText = (EditText) container.findViewById(R.id.edit4);
		RemainAmountText = (EditText) container.findViewById(R.id.edit5);
		paymentDiscountlayout = container.findViewById(R.id.layout6);
		paymentDiscountText = (EditText) paymentDiscountlayout.findViewById(R.id.edit6);
		Button btnSubmit = (Button)container.findViewById(R.id.button_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onSubmit();
			}});
	}
	/**
	 * Submission is delegated entirely to the order's controller.
	 */
	private void onSubmit(){
		mNewOrder.getContraller().submitOrder();
	}

	private void initData() {
		mAccout = TraderApplication.getTrader().getAccount();
		mInstrument = mNewOrder.getInstrument();
		// This lookup may return null. In that case mDownPayment stays zero and the down-payment
		// button does nothing.
		instalmentPolicyDetail = mInstrument.getInstalmentSettings().getInstalmentPolicyDetail(1, -1);
		if (instalmentPolicyDetail != null) {
			mDownPayment = instalmentPolicyDetail.get_MinDownPayment();
			if (instalmentPolicyDetail.get_DownPaymentBasis().equals(TraderEnums.DownPaymentBasis.PercentageOfAmount)) {
				// Example: a minimum of 0.155 becomes 15.500, then 15.5 after rounding to one
				// decimal.
				mDownPayment = mDownPayment.multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP);
			} else {
				mDownPayment = mDownPayment.setScale(1, RoundingMode.HALF_UP);
			}
		}
	}
	public void update() {
		updateData();
		updateView();
	}
	
	/**
	 * Empty, so update() in effect only refreshes the view.
	 */
	public void updateData() {
	}
	
	public void updateView() {		
		try {
			InstalmentInfo instalmentInfo = mNewOrder.getInstalmentInfo();
			// This local shadows the field and comes from getAdvancePaymentDetail, a separate
			// lookup. It drives the unit conversion and calculation here. The field drives the
			// picker range and the unit label.
			InstalmentPolicyDetail instalmentPolicyDetail = mNewOrder.getInstrument().getInstalmentSettings().getAdvancePaymentDetail();
			// This decimal count is used only to format the discount. Multi-currency accounts use
			// the instrument's currency; others use the account currency.
			int decimals = 0;
			if (mAccout.IsMultiCurrency) {
				decimals = mInstrument.getCurrencyDecimal();
			} else {
				decimals = mAccout.getCurrency().Decimals;
			}
			
			String last = mNewOrder.getLivePriceForPhysical();
			// percentage down payments are shown as percent but calculated as a fraction
			BigDecimal temp;
			if (instalmentPolicyDetail.get_DownPaymentBasis().equals(TraderEnums.DownPaymentBasis.PercentageOfAmount)) {
				// Reverses the percent scaling, for example 15.5 becomes 0.155. Dividing by 100
				// always terminates, so divide needs no rounding mode.
				temp = mDownPayment.divide(new BigDecimal(100)).setScale(3, RoundingMode.HALF_UP);
			} else {
				temp = mDownPayment.setScale(1, RoundingMode.HALF_UP);
			}
			
			//caculate_MarketValue_Fee_Discount_PayAmount
			BigDecimal[] caculate_MarketValue_Fee_Discount_PayAmount = InstalmentInfo.caculate_MarketValue_Fee_Discount_PayAmount(mInstrument, instalmentPolicyDetail, temp, mNewOrder.getLot(), mNewOrder.getLivePriceForPhysical());
			BigDecimal totalMarketValue = caculate_MarketValue_Fee_Discount_PayAmount[0];
			BigDecimal fee = caculate_MarketValue_Fee_Discount_PayAmount[1];
			BigDecimal discount = caculate_MarketValue_Fee_Discount_PayAmount[2];
			BigDecimal advancePayment = caculate_MarketValue_Fee_Discount_PayAmount[3];
			
			// What is left to pay after the advance, for example 1000 minus 155 gives 845.
			BigDecimal loanPayment = (totalMarketValue.subtract(advancePayment));
			
			// The order's instalment info is refreshed with the fractional value, not the
			// displayed percent.
			instalmentInfo.update(instalmentPolicyDetail, temp, null, null, fee, TraderEnums.PaymentMode.AdvancePayment);
			instalmentInfo.setDownPaymentAmount(advancePayment);
			instalmentInfo.setInterestRate(instalmentPolicyDetail.get_InterestRate());
			
			lotText.setText(mNewOrder.getCommitOrder().getLotString());
			PriceText.setText(last);
			downPaymentButton.setText(mDownPayment.toString());
			
			totalMarketValueText.setText(DecimalHelper.getAccountCurrencyValueShow(totalMarketValue, mAccout, mInstrument));
			advanceAmountText.setText(DecimalHelper.getAccountCurrencyValueShow(advancePayment, mAccout, mInstrument));
			RemainAmountText.setText(DecimalHelper.getAccountCurrencyValueShow(loanPayment, mAccout, mInstrument));
			
			// The discount row appears only for a strictly positive discount and is hidden
			// otherwise.
			if (discount.compareTo(BigDecimal.ZERO) > 0) {
				paymentDiscountlayout.setVisibility(View.VISIBLE);
				paymentDiscountText.setText(DecimalHelper.format(discount, decimals));
			} else {
				paymentDiscountlayout.setVisibility(View.GONE);
			}	
			_view.findViewById(R.id.button_submit).setEnabled(true);
		} catch (Exception e) {
			Log.e("PhyPepayHolder", "updateView()", e);
			_view.findViewById(R.id.button_submit).setEnabled(false);
		}
	}

	private void onDownpaymentClick(View v) {
		if(instalmentPolicyDetail!=null){
			// A step of 0.1 matches the one-decimal scale used for mDownPayment and the picker's
			// decimal length.
			BigDecimal step = new BigDecimal("0.1");
			BigDecimal defaultDownPayment, MaxDownPayment, MinDownPayment;
			if (instalmentPolicyDetail.get_DownPaymentBasis().equals(TraderEnums.DownPaymentBasis.PercentageOfAmount)) {
				defaultDownPayment = mDownPayment;
				// The bounds are scaled to percent like mDownPayment, so the picker, the button
				// text and the stored value share one unit.
				MaxDownPayment = instalmentPolicyDetail.get_MaxDownPayment().multiply(new BigDecimal(100));
				MinDownPayment = instalmentPolicyDetail.get_MinDownPayment().multiply(new BigDecimal(100));
			}else{
				defaultDownPayment = mDownPayment;
				MaxDownPayment = instalmentPolicyDetail.get_MaxDownPayment();
				MinDownPayment = instalmentPolicyDetail.get_MinDownPayment();
			}
			NumberInputData numberInputData = new NumberInputData();
			numberInputData.setTitle(R.string.place_pleaseInputDownpayment);
			ValueLimit valuelimit = new ValueLimit(defaultDownPayment, MaxDownPayment, MinDownPayment, step);
			valuelimit.setDecimalLen(1);
			numberInputData.setValueLimit(valuelimit);
			// Clearing is turned off, so the picker's OK presumably always carries a value. A null
			// value is still guarded against below.
			numberInputData.setClearEnable(false);
			numberInputData.setOnListener(new NumberInputData.OnBtnClickListener(){

				@Override
				public void onBtnOkClick(BigDecimal value) {
					// A null result leaves the previous down payment in place. Otherwise the value
					// is stored, shown and the amounts are recomputed.
					if(value!=null){
						mDownPayment = value;
						downPaymentButton.setText(value.toString());
						updateView();
					}
				}
				
			});
			// The picker is opened through the application's trader data for this activity. Its
			// result arrives only through the listener above.
			TraderApplication.getTrader().mTraderData.startNumberPicker(_activity, numberInputData);
		}
	}
	
	/**
	 * Both the back and confirm buttons end here. The isCancel flag and the pad/phone check lead
	 * to the same call, which switches the controller's flipper to index 0.
	 */
	private void onFinish(boolean isCancel) {
		if(TraderSetting.isPadUI()){
			mNewOrder.getContraller().setShowFlipper(0);
		}else{
			mNewOrder.getContraller().setShowFlipper(0);
		}
	}
}
