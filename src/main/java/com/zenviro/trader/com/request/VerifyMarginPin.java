/*
 * Checks a margin password for the application's current account. BuildRequest sends the account
 * id and the password from the VerifyMarginPinInfo. onRequest hands the reply node to the base
 * class's info object to parse.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.VerifyMarginPinInfo;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class VerifyMarginPin  extends BRequest {
	/**
	 * Typed copy of the constructor argument, used only for getPassword while the request is
	 * built.
	 */
	private VerifyMarginPinInfo mVerifyMarginPinInfo;
	
	public VerifyMarginPin(OutputStream os, VerifyMarginPinInfo info) {
		super(os, info);		
		mVerifyMarginPinInfo = info;
	}

	@Override
    public void onRequest() throws ConnectionException {
    	super.onRequest();
    	Node node = getResultNode();
    	// A missing reply or a null info throws, so parserXml is reached only when both are
    	// present.
    	if (node == null || info == null){
    		throw new ConnectionException("VerifyMarginPin");
    	}
    	info.parserXml(node);
    }
	
	@Override
    public ComunicationObject BuildRequest(){
    	methods = "VerifyMarginPin";
    	arguments = new Element("Arguments");    	
    	arguments.appendChild(XmlElementHelper.create("accountId", TraderApplication.getTrader().getAccount().getId().toString()));
    	arguments.appendChild(XmlElementHelper.create("password", mVerifyMarginPinInfo.getPassword()));
    	
    	return super.BuildRequest();
    }
}
