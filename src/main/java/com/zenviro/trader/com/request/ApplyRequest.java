/*
 * Submits bank account settings through the remote Apply method and parses the reply into the same
 * submit info object.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.AccountBankSetting;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class ApplyRequest extends BRequest {
	
	private AccountBankSetting.BankAccountSubmitInfo mInfo;
	
	public ApplyRequest(OutputStream os, AccountBankSetting.BankAccountSubmitInfo info)
	{
		super(os, info);
		mInfo = info;
	}

    @Override
    public void onRequest() throws ConnectionException
    {
		super.onRequest();
		Node node = getResultNode();
		// Null and error replies are not parsed here and raise no exception.
		if(null != node && false == ErrorResult.isErrorNode(node))
			mInfo.parserXml(node);
    }
    
	@Override
	public ComunicationObject BuildRequest() {
		methods = "Apply";
		arguments = new Element("Arguments");
		String arguArray[] = mInfo.getSubmitStrings();
		// Each submit string becomes its own argument element, in array order; three strings give
		// three argument children.
		for (int i = 0; i < arguArray.length; i++) {
			Element tmp = XmlElementHelper.create("argument", arguArray[i]);
			arguments.appendChild(tmp);
		}
		return super.BuildRequest();
	}
}
