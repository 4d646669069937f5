/*
 * Sends the price-alert ids from a PriceAlertRequestInfo as UpdatePriceAlertState. Once the
 * reply's content_result child reads exactly "1", it calls updateState on that info, so local
 * alert state changes only after the server confirms.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PriceAlertRequestInfo;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class UpdatePriceAlertStateRequest extends BRequest {

	public PriceAlertRequestInfo requestInfo;

	public UpdatePriceAlertStateRequest(OutputStream os, MessagePackable info) {
		super(os, info);
		requestInfo = (PriceAlertRequestInfo) info;
	}

	@Override
	public void onRequest() throws ConnectionException {
		super.onRequest();
		Node node = BResult.getContextNode(getResultNode(), "content_result");
		// A missing node and any value other than "1" throw the same message, so callers cannot
		// tell them apart; updateState runs only in the "1" case.
		if (node != null) {
			if (!MyDom.getString(node).equals("1")) {
				throw new ConnectionException("Node = null or TimeOut");
			} else {
				requestInfo.updateState();
			}
		} else {
			throw new ConnectionException("Node = null or TimeOut");
		}
	}

	@Override
	public ComunicationObject BuildRequest() {
		methods = "UpdatePriceAlertState";
		arguments = new Element("Arguments");
		arguments.appendChild(XmlElementHelper.create("PriceAlertIDs",
				requestInfo.getPriceAlertIDs()));

		return super.BuildRequest();
	}
}
