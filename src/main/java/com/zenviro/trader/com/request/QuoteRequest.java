/*
 * Sends a Quote call with the instrument id, lot and BSStatus from a QuoteInfo. The reply counts
 * as successful only when its content_result child reads "1". Nothing is written back to the
 * QuoteInfo; success is signalled by onRequest returning without throwing.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.QuoteInfo;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class QuoteRequest extends BRequest {
	/**
	 * The same object passed to the base constructor; any other MessagePackable type fails this
	 * cast with ClassCastException at construction.
	 */
	public QuoteInfo quoteInfo;

	public QuoteRequest(OutputStream os, MessagePackable info) {
		super(os, info);
		quoteInfo = (QuoteInfo) info;
	}

	@Override
	public void onRequest() throws ConnectionException {
		super.onRequest();
		Node node = BResult.getContextNode(getResultNode(), "content_result");
		// A missing node, or any text other than exactly "1" such as "0", throws with the
		// TransactionNotExists resource id.
		if (node == null || !MyDom.getString(node).equals("1")) {
			throw new ConnectionException("Return Error Node",
					R.string.TransactionError_TransactionNotExists);
		}
	}

	@Override
	public ComunicationObject BuildRequest() {
		methods = "Quote";
		arguments = new Element("Arguments");
		arguments.appendChild(XmlElementHelper.create("InstrumentID",
				quoteInfo.instrumentID.toString()));
		arguments.appendChild(XmlElementHelper.create("Lot",
				quoteInfo.quoteLot.toString()));
		// BSStatus is an int, so it goes through Integer.toString where the other fields use
		// toString on objects.
		arguments.appendChild(XmlElementHelper.create("BSStatus",
				Integer.toString(quoteInfo.BSStatus)));
		return super.BuildRequest();
	}
}
