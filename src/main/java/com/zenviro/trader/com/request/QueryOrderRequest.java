/*
 * Builds a QueryOrder call from a SearchData's order type, instrument id and day count. After the
 * base onRequest returns, it parses the result node into an OrdersResult and stores that on the
 * same SearchData. BuildRequest sets the methods and arguments fields before delegating to the
 * base builder.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.result.OrdersResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.SearchData;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class QueryOrderRequest extends BRequest {
	/**
	 * The same object given to the base constructor, kept with its concrete type so its fields and
	 * setResult can be reached without a cast.
	 */
	private SearchData searchData;
	public QueryOrderRequest(OutputStream os, SearchData info) {
		super(os, info);
		searchData = info;
	}

	@Override
	public void onRequest() throws ConnectionException {
		super.onRequest();
		Node node = getResultNode();
		// A missing or error node throws a ConnectionException that carries a string resource id,
		// so setResult is not called for that reply.
		if (node == null || ErrorResult.isErrorNode(node)) {
			throw new ConnectionException("Return Error Node",
					R.string.TransactionError_TransactionNotExists);
		}

		OrdersResult result = new OrdersResult();
		result.parserXml(node);

		if (searchData.orderType.equals("0")) {

		}

		searchData.setResult(result);
	}

	@Override
	public ComunicationObject BuildRequest() {
		methods = "QueryOrder";
		
		arguments = new Element("Arguments");
		// Concatenating with "" turns orderType into a string whatever its declared type.
		arguments.appendChild(XmlElementHelper.create("OrderType", ""
				+ searchData.orderType));
		arguments.appendChild(XmlElementHelper.create("InstrumentId",
				searchData.instrumentID));
		arguments.appendChild(XmlElementHelper.create("lastDays",
				searchData.lastDays));

		return super.BuildRequest();
	}
}
