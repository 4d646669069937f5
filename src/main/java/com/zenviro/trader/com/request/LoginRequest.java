/*
 * Logs in and sets up the session. BuildRequest sends the login id, password, a composite version
 * string, a fixed app type and, optionally, an accept organization. onRequest checks the reply,
 * fills the account settings and marks authentication. It then hands the settings and login info
 * to the customer, may turn on TCP compression, and refreshes the selectable instruments. Each
 * failure path sets mLoginInfo before throwing ConnectionAuthenticationException.
 */
package com.zenviro.trader.com.request;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Customer;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.tcp.ConnectionAuthenticationException;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class LoginRequest extends BRequest {
	
	private LoginInfo mLoginInfo;
	
	public LoginRequest(OutputStream sendStream, LoginInfo loginInfo) {

		super(sendStream, loginInfo);
		mLoginInfo = loginInfo;
	}
	
	@Override
	public void onRequest() throws ConnectionException 
	{	
		super.onRequest ();
		
		Node temp = getResultNode();

		if (ErrorResult.isErrorNode(temp)){
			
			 try {
				// The error detail is best-effort. If it cannot be parsed, it is only logged, and
				// authentication still fails below.
				LoginInfo.LoginError error = new LoginInfo.LoginError();				
				error.parserXml(BResult.getContextNode(temp, "error"));
				mLoginInfo.setErrorCode(error);
				
			} catch (Exception e) {
				Log.e("LoginRequest", "onRequest()", e);
			}
			
			mLoginInfo.setAuthentication(false);
			ConnectionAuthenticationException eAuth = new ConnectionAuthenticationException("error");
			throw eAuth;
		
		}
		Account account = TraderApplication.getTrader().mTraderData.getAccount();
		// Settings are created on first login and reused afterwards, so parserXml fills the
		// existing object.
		if (account.Settings==null){
			account.Settings = new CustomerSetting ();
		}
		account.Settings.parserXml(temp);
		// The parsed instrument list is emptied, so it starts empty when
		// updateInstrumentSelectableItem(true) runs at the end.
		if ((account.Settings.SelectableInstruments != null) && (account.Settings.SelectableInstruments.size() > 0)) {
			account.Settings.SelectableInstruments.clear();
		}

		// No available account after the account login
		if (account.Settings.SelectableAccounts.size() == 0
				&& !TraderSetting.IS_NewLoginMode()/* 全球版-沒有SelectableAccounts則表示帳號異常 */) {
			
			// In the old login mode, having no selectable accounts is a login failure with the
			// TargetAccountNotExists code.
			LoginInfo.LoginError loginError = new LoginInfo.LoginError();
			loginError.code = TraderEnums.LoginErrorCode.TargetAccountNotExists;
			mLoginInfo.setErrorCode(loginError);

			ConnectionAuthenticationException eAuth = new ConnectionAuthenticationException("Accounts.size()==0");
			throw eAuth;
		}
		
		// Authentication is set to true only after both error checks have passed.
		mLoginInfo.setAuthentication(true);
		
		Customer customer = TraderApplication.getTrader().mTraderData.getCustomer();
		customer.setSetting(account.Settings);
		customer.setLoginInfo(mLoginInfo);
		
		// Communication Compressed
		if (account.Settings.isCommunicationCompressEnable()) {
			// Compression is only switched on here, never off.
			TraderApplication.getTrader().getTcpClient().setIsCompressed(true);
		}
		
		/* 紀錄版內訊息 */
		account.Settings.getSaveSetting();
		
		account.updateInstrumentSelectableItem(true);
	}

	@Override
	public ComunicationObject BuildRequest() {
		
		methods = "Login";
		arguments = new Element("Arguments");
		
		arguments.appendChild(XmlElementHelper.create("LoginID", mLoginInfo.loginId));
		arguments.appendChild(XmlElementHelper.create("Password", mLoginInfo.password));
		arguments.appendChild(XmlElementHelper.create("Version", getVersionString()));
		arguments.appendChild(XmlElementHelper.create("AppType", "10"));
		
		// Accept organization
		String acceptOrganization = LoginInfo.getAcceptOrganization();
		// The AcceptOrganization element is sent only when a value is set, so it is absent rather
		// than empty.
		if (!MyStringHelper.isNullOrEmpty(acceptOrganization)){
			arguments.appendChild(XmlElementHelper.create("AcceptOrganization", acceptOrganization));
		}

		return super.BuildRequest();
	}

	/**
	 * Joins fields with "~", and in the new login mode adds extra fields. Example: version V, log
	 * info L, version code C, new login mode, account A1, quotation server in use gives
	 * "V~L~C~CommCompress:true,Account:A1,LoginType:1". In the old mode the result is just
	 * "V~L~C".
	 */
	private String getVersionString() {
		
		StringBuilder sb = new StringBuilder(mLoginInfo.version);
		
		sb.append("~").append(TraderFunc.getLogVersionInfo());
		sb.append("~").append(TraderSetting.getInstance().getTraderVersion().getVerCode());
		
		// Compress
		if (TraderSetting.IS_NewLoginMode()){
			sb.append("~").append("CommCompress:").append(true);
		}
		
		// 第二帳號, 快速行情
		// 進入第二帳號時, accountId&loginWay會不一樣
		// loginWay = LoginWay&Quote,LoginType=1
		if (TraderSetting.IS_NewLoginMode()){

			if (!MyStringHelper.isNullOrEmpty(mLoginInfo.accountId)){
				sb.append(",Account:").append(mLoginInfo.accountId);
			}

			if (TraderSetting.IS_QuotationServerEnable() && 
					TraderApplication.getTrader().getTcpClient().IsUseQuotationServer()){
				sb.append(",LoginType:").append("1");
			}
		}
		
		return sb.toString();
	}

	
}
