/*
 * Sends a delivery application built from a MakeDelivery object and writes the outcome back onto
 * it, along with any account data in the reply.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.MakeDelivery;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class ApplyDeliveryRequest extends BRequest
{
	private MakeDelivery mInfo;
	
	public ApplyDeliveryRequest(OutputStream os, MakeDelivery info)
	{
		super(os, info);
		mInfo = info;
	}
	
	@Override
	public void onRequest() throws ConnectionException
	{
		super.onRequest();
		Node node = getResultNode();
		if(ErrorResult.isErrorNode(node))
		{
			// An error reply is not thrown here; the caller learns of it through the apply-success
			// flag.
			mInfo.setApplySuccess(false);
		}
		else
		{
			try{
				Node contentResult = getResultNode(getResultNode(), "content_result");
				// Without a content_result node the reply carries a transaction error code plus
				// balance and usable margin, all stored on the delivery info; with one, its text
				// becomes the error code.
				if (contentResult == null)
				{
					Node errorCode = getResultNode(getResultNode(), "transactionError");
					String balance = MyDom.getString(getResultNode(getResultNode(), "balance"));
					String usableMargin = MyDom.getString(getResultNode(getResultNode(), "usableMargin"));
					mInfo.setErrorCode(MyDom.getString(errorCode));
					mInfo.setBalance(balance);
					mInfo.setUsableMargin(usableMargin);
				}
				else
					mInfo.setErrorCode(MyDom.getString(contentResult));
				

				// Account data, when present, updates the trader's current account.
				Node accountNode = getResultNode(node, "Account");
				if (accountNode != null) {
					Account a = TraderApplication.getTrader().mTraderData.getAccount();
					a.parserXml(accountNode);
				}
			}
			catch(Exception e)
			{
				// Any failure while reading the reply also clears the success flag before it is
				// rethrown as a ConnectionException.
				mInfo.setApplySuccess(false);
				throw new ConnectionException("Return Error", e);
			}
		}
	}

	public ComunicationObject BuildRequest()
	{
		methods = "ApplyDelivery";
		arguments = new Element("Arguments");
		arguments.appendChild(XmlElementHelper.create("ApplyInfo", mInfo.getSubmitXmlString()));
		return super.BuildRequest();
	}
}
