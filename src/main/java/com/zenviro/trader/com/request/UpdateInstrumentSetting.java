/*
 * Sends the instrument ids from an InstruementInfo as UpdateInstrumentSetting. When the reply
 * carries an Account child, the application's current account is re-parsed from it so local
 * account data follows the server. An error node throws a ConnectionException with a string
 * resource id before any account update.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.InstruementInfo;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class UpdateInstrumentSetting extends BRequest {
	InstruementInfo insInfo;

	public UpdateInstrumentSetting(OutputStream os, MessagePackable info) {
		super(os, info);
		insInfo = (InstruementInfo) info;
	}

	@Override
	public void onRequest() throws ConnectionException {
		super.onRequest();
		Node node = getResultNode();
		if (ErrorResult.isErrorNode(node)) {
			throw new ConnectionException("Return Error Node",
					R.string.TransactionError_TransactionNotExists);
		}
		// The Account child is optional: a reply without it is accepted and the account is left as
		// it was.
		Node updateNode = BResult.getContextNode(node, "Account");
		if (updateNode != null) {
			Account account = TraderApplication.getTrader().mTraderData
					.getAccount();
			account.parserXml(updateNode);
		}

	}

	@Override
	public ComunicationObject BuildRequest() {
		methods = "UpdateInstrumentSetting";
		arguments = new Element("Arguments");
		// getElementString supplies the whole InstrumentIDs value as a single string.
		arguments.appendChild(XmlElementHelper.create("InstrumentIDs",
				insInfo.getElementString()));
		return super.BuildRequest();
	}

}
