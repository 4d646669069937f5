package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * An online deposit order. GetPaymentCurrencies fills the supported currencies from
 * PaymentCurrencies/CurrencyId; GetPaymentOrderInfo fills the order from PaymentOrderInfo, whose
 * OrderNo is read here and the rest by the provider's subclass (names matched ignoring case).
 */
public abstract class Payment_Basic extends BMessage {
	/**
	 * Test switch: forces deposits on and shows the account currency as the pay currency.
	 */
	public static final boolean _IS_TEST = false;

	/**
	 * The ordinal is sent as payType.
	 */
	public enum PaymentType {
		Dinpay, JinQian
	}

	public enum PayResult {
		Success, UNPAY, Failed;

		/**
		 * The value sent to SavePayResult.
		 */
		public int getValue() {
			return ordinal();
		}
	}

	private UUID[] mSupportCurrencies;
	private UUID mPayCurrencyId;
	private BigDecimal mOriginalAmount;
	private BigDecimal mOrderAmount;
	private String mOrderNo;
	private PayResult mPayResult;

	public abstract PaymentType getPaymentType();

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equalsIgnoreCase("PaymentCurrencies")) {
			List<Node> nodes = MyDom.getNodeChildList(item, new ArrayList<Node>(), "CurrencyId");
			UUID[] ids = new UUID[nodes.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = MyDom.parseUUID(nodes.get(i));
			}
			mSupportCurrencies = ids;
		} else if (nodeName.equalsIgnoreCase("OrderNo")) {
			mOrderNo = MyDom.getString(item);
		} else {
			ret = super.setValue(item);
		}
		return ret;
	}

	public UUID[] getSupportCurrencies() {
		return mSupportCurrencies;
	}

	public void setAmount(UUID payCurrencyId, BigDecimal originalAmount, BigDecimal orderAmount) {
		mPayCurrencyId = payCurrencyId;
		mOriginalAmount = originalAmount;
		mOrderAmount = orderAmount;
	}

	public UUID getPayCurrencyId() {
		return mPayCurrencyId;
	}

	public BigDecimal getOriginalAmount() {
		return mOriginalAmount;
	}

	public BigDecimal getOrderAmount() {
		return mOrderAmount;
	}

	public String getOrderNo() {
		return mOrderNo;
	}

	public PayResult getPayResult() {
		return mPayResult;
	}

	public void setPayResult(PayResult payResult) {
		mPayResult = payResult;
	}
}
