package com.zenviro.trader.message;

/**
 * A Dinpay deposit order; its pay result is reported back with SavePayResult.
 */
public class Payment_Dinpay extends Payment_Basic {

	@Override
	public PaymentType getPaymentType() {
		return PaymentType.Dinpay;
	}
}
