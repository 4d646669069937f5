/*
 * Cancels a limit order by transaction id and updates the trader's account from the reply. A
 * failed reply or a non-OK error code becomes a ConnectionException.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.WorkOrderInfo;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class CancelOrderRequest extends BRequest {
	
	public WorkOrderInfo orderInfo;
	
	public CancelOrderRequest(OutputStream os, MessagePackable info)
	{
		super(os, info);
		orderInfo = (WorkOrderInfo)info;
	}
	
    @Override
    public void onRequest() throws ConnectionException
    {
		super.onRequest();
		Node node = getResultNode();
		if(null == node || ErrorResult.isErrorNode(node))
		{
			throw new ConnectionException("Return Error Node", R.string.TransactionError_TransactionCannotBeCanceled);
		}
		else
		{
			Account a = TraderApplication.getTrader().mTraderData.getAccount();
			// The Account child is parsed before the error code is checked, so account data is
			// applied even when the cancel then fails.
			a.parserXml(getResultNode(node, "Account"));
			
			Node  errorCodeNode = getResultNode(node, "ErrorCode");
			if(errorCodeNode != null)
			{
				String errorCode = MyDom.getString(errorCodeNode);
				// Any code other than OK is mapped to a message through ErrorCode's key table and
				// thrown; a missing ErrorCode element counts as success.
				if(errorCode != null && !errorCode.equals("OK"))
				{
					throw new ConnectionException("Return ErrorCode", ErrorCode.getCodeKeyString().get(errorCode));
				}
			}

			a = TraderApplication.getTrader().mTraderData.getAccount();
			a.parserXml(getResultNode(node, "Account"));
		}
    }
    
	@Override
	public ComunicationObject BuildRequest() {
		methods = "CancelLMTOrder";
		// Without a TranId the arguments field is reset to null, so the Request goes out with no
		// Arguments element rather than one left from an earlier build.
		if(orderInfo.TranId != null){
			arguments = new Element("Arguments");
			Element tmp = XmlElementHelper.create("TranId", orderInfo.TranId.toString());
			arguments.appendChild(tmp);
		}
		else{
			arguments = null;
		}
		return super.BuildRequest();
	}
}
