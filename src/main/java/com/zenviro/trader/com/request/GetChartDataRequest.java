/*
 * Starts an asynchronous chart data query for one instrument and stores the returned result id on
 * the ChartDataInfo; the reply holds only that id.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.ChartDataInfo;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;
import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;

public class GetChartDataRequest extends BRequest {

	private ChartDataInfo mChartInfo;
	
	public GetChartDataRequest(OutputStream os, ChartDataInfo obj) {
		super(os, obj);
		mChartInfo = obj;
	}

	@Override
	public void onRequest() throws ConnectionException
	{
		super.onRequest();
		Node node = getResultNode();
		// An error reply throws before any id is stored.
		if(ErrorResult.isErrorNode(node))
		{			
			ConnectionException ex = new ConnectionException("GetChartDataRequest", R.string.FailedToUpdateAccountSetting);
			throw ex;
		}
        // The id is read from a content_result node, which is either the reply itself or one of
        // its direct children.
        UUID id = MyDom.parseUUID(getResultNode(node, "content_result"));
        mChartInfo.setAsyncResultId(id);
	}
	
	@Override
	public ComunicationObject BuildRequest() {
		methods = "AsyncGetChartData2ForMobile";
		arguments = new Element("Arguments");
		
		// Instrument, date range and data cycle come from the chart info; the cycle is sent under
		// the name Param.
		arguments.appendChild(XmlElementHelper.create("InstrumentId", mChartInfo.getInstrumentId().toString()));
		arguments.appendChild(XmlElementHelper.create("From", mChartInfo.getDateFrom()));
		arguments.appendChild(XmlElementHelper.create("To", mChartInfo.getDateTo()));
		arguments.appendChild(XmlElementHelper.create("Param", mChartInfo.getDataCycle()));
		return super.BuildRequest();
	}
}
