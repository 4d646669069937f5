package com.zenviro.trader.message;

import org.w3c.dom.Node;

/**
 * A JinQian (WeChat QR) deposit order: PaymentOrderInfo also carries PayEnable, PayUrl, shown as a
 * QR code, and Description (names matched ignoring case).
 */
public class Payment_JinQian extends Payment_Basic {
	private boolean mPayEnable;
	private String mPayUrl;
	private String mDescription;

	@Override
	public PaymentType getPaymentType() {
		return PaymentType.JinQian;
	}

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equalsIgnoreCase("PayEnable")) {
			mPayEnable = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("PayUrl")) {
			mPayUrl = MyDom.getString(item);
		} else if (nodeName.equalsIgnoreCase("Description")) {
			mDescription = MyDom.getString(item);
		} else {
			ret = super.setValue(item);
		}
		return ret;
	}

	public boolean isPayEnable() {
		return mPayEnable;
	}

	public String getPayUrl() {
		return mPayUrl;
	}

	public String getdescription() {
		return mDescription;
	}
}
