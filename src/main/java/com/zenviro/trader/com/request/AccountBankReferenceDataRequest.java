/*
 * Asks the server for bank reference data for one country and loads the reply into the shared
 * AccountBanks object, then marks that country as ready. BuildRequest fills in the method and
 * arguments that the base onRequest sends, and onRequest then checks the reply for an error node
 * before parsing it.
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

public class AccountBankReferenceDataRequest extends BRequest {

	private AccountBanks mAccountBanks;
	/**
	 * Country id sent with the request, captured in BuildRequest so that onRequest can mark that
	 * same country ready.
	 */
	private String mCountryId;
	
	public AccountBankReferenceDataRequest(OutputStream os, AccountBanks obj) {
		super(os, obj);
		mAccountBanks = obj;
	}

	@Override
	public void onRequest() throws ConnectionException
	{
		super.onRequest();
		Node node = getResultNode();
		if(ErrorResult.isErrorNode(node))
		{			
			ConnectionException ex = new ConnectionException("AccountBankReferenceDataRequest", R.string.FailedToUpdateAccountSetting);
			throw ex;
		}			

		mAccountBanks.parserXml(node);
		// An empty id marks no country ready.
		if(mCountryId.length() > 0)
			mAccountBanks.Countries.get(mCountryId).set_IsReady(true);
	}
	
	@Override
	public ComunicationObject BuildRequest() {
		methods = "GetAccountBankReferenceData";
		arguments = new Element("Arguments");
    	mCountryId = mAccountBanks.getRequestCountryId();
		arguments.appendChild(XmlElementHelper.create("countryId", mCountryId));
	    arguments.appendChild(XmlElementHelper.create("language", TraderApplication.getTrader().getTraderData().getCustomer().getLoginInfo().version));
		return super.BuildRequest();
	}
}
