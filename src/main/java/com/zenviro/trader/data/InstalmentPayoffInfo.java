/*
 * Builds the figures for paying off an instalment order early and turns them into a terminate
 * request. The constructor derives, from the instrument's instalment settings, the contract
 * termination fee, the unpaid balance and their total, each stored as a string scaled to the
 * order's currency decimals. The payoff outcome is then recorded through setErrorCode or
 * setPayoffSuccess, and getTerminateXmlString writes the stored strings into an Orders element
 * holding one Order.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.InstalmentSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.DecimalHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import nu.xom.Element;

public class InstalmentPayoffInfo extends BMessage {
	public String balanceAmount = "";
	public String TerminateFee = "";
	public String Amount = "";
	public String CurrencyRate = "1.0";

	private boolean isPayoffSuccess = false;
	/**
	 * Holds the code looked up for the last non-ok reply; cleared only by setPayoffSuccess(true).
	 */
	private Integer mErrorCode = null;

	private PhysicalOrder mOrder = null;

	public InstalmentPayoffInfo(PhysicalOrder order) {
		mOrder = order;
		initData();
	}

	/**
	 * Any exception is caught and logged, so the amount strings may stay empty or only partly
	 * filled.
	 */
	private void initData() {
		try {
			Instrument instrument = mOrder.getInstrument();

			InstalmentSetting instalmentSeting = instrument.getInstalmentSettings();
			InstalmentPolicyDetail instalmentPolicyDetail;
			// Prepayment orders use the advance payment policy; others use the policy matching the
			// order's period and frequency.
			if (mOrder.isPrepayment()) {
				instalmentPolicyDetail = instalmentSeting.getAdvancePaymentDetail();
			} else {
				instalmentPolicyDetail = instalmentSeting.getInstalmentPolicyDetail(mOrder.Period, mOrder.getFrequence());
			}

			BigDecimal fee = BigDecimal.ZERO;
			// With no policy or an unrecognised terminate type the fee stays zero, so Amount
			// equals the unpaid balance.
			if (instalmentPolicyDetail == null) {
				Log.e("BMessage", "initData() instalmentPolicyDetail == null");
			} else {
				if (instalmentPolicyDetail.get_ContractTerminateType().equals(
						TraderEnums.ContractTerminateType.RepaymentRatio)) {
					// Ratio fee is the unpaid value times the rate, e.g. 1000 unpaid at 0.02 gives
					// 20.
					fee = mOrder.getUnpaidValue().multiply(
							instalmentPolicyDetail.get_ContractTerminateFee());
				} else if (instalmentPolicyDetail.get_ContractTerminateType().equals(
						TraderEnums.ContractTerminateType.PerLot)) {
					fee = instalmentPolicyDetail.get_ContractTerminateFee().multiply(mOrder.getLot());
				} else if (instalmentPolicyDetail.get_ContractTerminateType().equals(
						TraderEnums.ContractTerminateType.LumpSum)) {
					fee = instalmentPolicyDetail.get_ContractTerminateFee();
				}
			}

			int decimal = mOrder.getCurrencyDecimal();
			balanceAmount = DecimalHelper.trySetScale(mOrder.getUnpaidValue(), decimal).toString();
			// Fee and total round half-up to the currency decimals, so with 2 decimals the example
			// gives "20.00" and "1020.00".
			TerminateFee = fee.setScale(decimal, RoundingMode.HALF_UP).toString();
			Amount = mOrder.getUnpaidValue().add(fee).setScale(decimal, RoundingMode.HALF_UP).toString();
		} catch (Exception e) {
			Log.e("BMessage", "initData()", e);
		}
	}

	public boolean isPayoffSuccess() {
		return isPayoffSuccess;
	}

	public void setPayoffSuccess(boolean isSuccess) {
		if (isSuccess) {
			mErrorCode = null;
		}
		isPayoffSuccess = isSuccess;
	}

	public boolean setErrorCode(String errorCode) {
		// An "ok" reply in any letter case marks success without clearing mErrorCode.
		if (errorCode.equalsIgnoreCase("ok")) {
			isPayoffSuccess = true;
		} else {
			mErrorCode = (Integer) ErrorCode.getCodeKeyString().get(errorCode);
			isPayoffSuccess = false;
		}
		return isPayoffSuccess;
	}

	public Integer getErrorCode() {
		return mErrorCode;
	}

	public PhysicalOrder getOrder() {
		return mOrder;
	}

	public void setOrder(PhysicalOrder order) {
		mOrder = order;
	}

	public String getBalanceAmount() {
		return balanceAmount;
	}

	public String getTerminateFee() {
		return TerminateFee;
	}

	public String getAmount() {
		return Amount;
	}

	public String getTerminateXmlString() {
		return getOrdersXmlString();
	}

	public String getInstalmentXmlString() {
		return "";
	}

	private String getOrdersXmlString() {
		Element Orders = new Element("Orders");
		Element Order = new Element("Order");
		// The unpaid balance, not the fee-inclusive total, goes into Amount and SourceAmount, and
		// the fee is repeated as SourceTerminateFee.
		XmlElementHelper.addAttr(Order, "ID", getOrder().Id);
		XmlElementHelper.addAttr(Order, "IsPayOff", "true");
		XmlElementHelper.addAttr(Order, "TerminateFee", TerminateFee);
		XmlElementHelper.addAttr(Order, "Amount", balanceAmount);
		XmlElementHelper.addAttr(Order, "SourceTerminateFee", TerminateFee);
		XmlElementHelper.addAttr(Order, "SourceAmount", balanceAmount);
		XmlElementHelper.addAttr(Order, "CurrencyRate", CurrencyRate);
		Orders.appendChild(Order);
		return Orders.toXML();
	}
}
