/*
 * Fetches the approved bank accounts of the trader's current account and parses them into the
 * AccountBanks object. onRequest relies on the base having already sent the request and stored the
 * reply.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.AccountBanks;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class GetAccountBanksApprovedRequest extends BRequest {

	private AccountBanks mAccountBanks;
	
	public GetAccountBanksApprovedRequest(OutputStream os, AccountBanks obj) {
		super(os, obj);
		mAccountBanks = obj;
	}

	@Override
	public void onRequest() throws ConnectionException
	{
		super.onRequest();
		Node node = getResultNode();
		// An error reply throws with the account-setting failure message before the parse below.
		if(ErrorResult.isErrorNode(node))
		{			
			ConnectionException ex = new ConnectionException("AccountBankReferenceDataRequest", R.string.FailedToUpdateAccountSetting);
			throw ex;
		}			

		mAccountBanks.parserXml(node);
	}
	
	@Override
	public ComunicationObject BuildRequest() {
		methods = "GetAccountBanksApproved";
		arguments = new Element("Arguments");
		// The account id comes from the trader's current account and the language from the
		// customer's login info version, both read at build time.
		arguments.appendChild(XmlElementHelper.create("AccountId", TraderApplication.getTrader().getTraderData().getAccount().getId().toString()));
	    arguments.appendChild(XmlElementHelper.create("language", TraderApplication.getTrader().getTraderData().getCustomer().getLoginInfo().version));
		return super.BuildRequest();
	}
}
