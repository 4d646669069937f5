/*
 * Settles an instalment account. BuildRequest sends the order's account id, a currency id, the
 * balance amount, the terminate fee and two XML strings under the method "InstalmentPayoff".
 * onRequest marks the payoff as failed and throws when the result is an error or when
 * content_result cannot be read. Otherwise it stores that text as the error code.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.InstalmentPayoffInfo;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

/** 補繳尾款 / 結清帳目 */
public class InstalmentPayoff extends BRequest {
	
	private InstalmentPayoffInfo mInfo;
	
	public InstalmentPayoff(OutputStream sendStream, InstalmentPayoffInfo info) {
		
		super(sendStream, info);
		mInfo = info;
	}
	
	@Override	
	public void onRequest() throws ConnectionException 
	{
		super.onRequest();
		
		Node temp = getResultNode();
		if (ErrorResult.isErrorNode(temp)){
			// The failure flag is set before throwing, so callers that catch the exception can
			// still read it from mInfo.
			mInfo.setPayoffSuccess(false);
			throw new ConnectionException("Return Error");
		}

		try {
			// Any exception while finding or reading content_result is treated like an error
			// reply: the payoff is flagged failed and the exception is wrapped.
			temp=getResultNode(temp, "content_result");
			mInfo.setErrorCode(MyDom.getString(temp));
		} catch (Exception e) {
			mInfo.setPayoffSuccess(false);
			throw new ConnectionException("Return Error", e);
		}
	}

	@Override
	public ComunicationObject BuildRequest() {
		
		this.methods = "InstalmentPayoff";		
		arguments = new Element("Arguments");
		
		// The current account is used only to choose which currency id to send.
		Account account = TraderApplication.getTrader().getAccount();
		arguments.appendChild(XmlElementHelper.create("accountID", mInfo.getOrder().AccountId.toString()));
		// A multi-currency account sends the order instrument's currency. Otherwise the account's
		// single currency is sent, even if the instrument's currency differs.
		String id = (account.IsMultiCurrency) ? mInfo.getOrder().getInstrument().CurrencyId.toString() : account.getCurrency().Id.toString();
		arguments.appendChild(XmlElementHelper.create("currencyID", id));
		arguments.appendChild(XmlElementHelper.create("Amount", mInfo.getBalanceAmount()));
		arguments.appendChild(XmlElementHelper.create("TerminateFee", mInfo.getTerminateFee()));
		arguments.appendChild(XmlElementHelper.create("instalmentXml", mInfo.getInstalmentXmlString()));
		arguments.appendChild(XmlElementHelper.create("terminateXml", mInfo.getTerminateXmlString()));

		return super.BuildRequest();
	}
}
