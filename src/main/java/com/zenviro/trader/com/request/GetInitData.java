/*
 * Loads the initial account data for the account picked at login. BuildRequest wraps an AccountId
 * argument in a Request element and issues a GetInitData command. onRequest then parses the
 * Account child of the result into the shared trader account. In the new login mode, onRequest
 * also stores that account's id under the customer's login id.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.RequestCommandHelper;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class GetInitData extends BRequest implements IRequest {
	
	private LoginInfo mLoginInfo; 
	
	public GetInitData(OutputStream sendStream, LoginInfo info) {
		
		super(sendStream, info);
		mLoginInfo = info;
	}
	
	
	@Override
	public void onRequest() throws ConnectionException
	{
		super.onRequest();
		Node temp = getResultNode();
		
		if (ErrorResult.isErrorNode(temp)){
			
			// The exception carries a string resource id as well as a tag, and it is thrown before
			// the account is touched, so a failed reply never partly overwrites it.
			ConnectionException exception = new ConnectionException("GetInitData", R.string.FailedToUpdateAccountSetting);
			throw exception;
		}

		Account account = TraderApplication.getTrader().mTraderData.getAccount();
		account.parserXml(getResultNode (temp, "Account"));
		
		// 儲存登入帳號回傳的帳號ID，選擇帳號列表會用到
		if (TraderSetting.IS_NewLoginMode()) {
			// The customer's login id is the key, so each login id keeps its own saved account id.
			String customerId = TraderApplication.getTrader().getTraderData().getCustomer().loginInfo.loginId; 
			CustomerSetting.saveLoginAccountId(customerId, account.Id.toString());
		}
	}
	
	@Override
	public ComunicationObject BuildRequest() {
		
		// Unlike most requests here, the command is built directly through RequestCommandHelper
		// with the session, not through super.BuildRequest, and methods is not assigned.
		Element request = new Element("Request");
		arguments = new Element("Arguments");
		
		arguments.appendChild(XmlElementHelper.create("AccountId", mLoginInfo.accountId));

		request.appendChild(arguments);
		
		ComunicationObject object = RequestCommandHelper.NewCommand(session, "GetInitData", request);
		return object;
	}

}
