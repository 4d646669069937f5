/*
 * Sends UpdateAccountsSetting for the current account and records on the LoginInfo whether the
 * server accepted it. BuildRequest chooses one of two argument shapes by how many selectable
 * accounts the account settings hold. onRequest turns an error node into false and otherwise reads
 * the content_result child as a boolean.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.SelectableItem;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class UpdateAccountsSetting extends BRequest {
	private LoginInfo mLoginInfo;
	
	public UpdateAccountsSetting(OutputStream os, LoginInfo loginInfo) {		
		super(os, loginInfo);		
		mLoginInfo = loginInfo;
	}

	@Override
	public void onRequest() throws ConnectionException {
		super.onRequest();
		Node node = getResultNode();
		// Errors do not throw here; the outcome is only stored through
		// setUpdateAccountSettingSuccess, so callers must read it from the LoginInfo.
		if (ErrorResult.isErrorNode(node)) {
			mLoginInfo.setUpdateAccountSettingSuccess(false);
		}else{
			Node updateNode = BResult.getContextNode(node, "content_result");
			boolean isSuccess = MyDom.parseBool(updateNode);
			mLoginInfo.setUpdateAccountSettingSuccess(isSuccess);			
		}
	}

	@Override
	public ComunicationObject BuildRequest() {
		methods = "UpdateAccountsSetting";
		arguments = new Element("Arguments");
		Account account = TraderApplication.getTrader().getAccount();
		// Up to 100 selectable accounts are listed by id; above that, only the login account id is
		// sent, with isSelectAccountId set to true.
		if (account.Settings.SelectableAccounts.size() <= 100){
				// comma-separated ids of all selectable accounts except the login account
				String AccountIdArray = "";
				for (SelectableItem item : account.Settings.SelectableAccounts) {
					String AccountId = item.Id.toString();
					if (!AccountId.equals(mLoginInfo.accountId)){
						// Each kept id is prefixed with a comma, so for ids 7, 8 and 9 with login
						// id 8 the loop builds ",7,9", and the substring below strips the leading
						// comma to give "7,9".
						AccountIdArray = AccountIdArray + "," + AccountId;
					}
				}
				// An empty string means no account other than the login one was selectable, and it
				// is sent as an empty AccountIdArray.
				if (AccountIdArray.length() > 0){
					AccountIdArray = AccountIdArray.substring(1);
				}
				arguments.appendChild(XmlElementHelper.create("AccountIdArray", AccountIdArray));
		}else{
			String accountIds = mLoginInfo.accountId;			
			String isSelectAccountId =  Boolean.TRUE.toString();
			arguments.appendChild(XmlElementHelper.create("accountIds", accountIds));
			arguments.appendChild(XmlElementHelper.create("isSelectAccountId", isSelectAccountId));
		}
		return super.BuildRequest();
	}
}
