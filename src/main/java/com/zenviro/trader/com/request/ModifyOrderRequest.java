/*
 * Modifies a pending order, optionally with a second order, done-order prices, OCO and instalment
 * data. BuildRequest always sends the order id and price, the second order id and price, the four
 * done-order prices and IsOCO, using empty strings when a part does not apply. It adds
 * InstalmentData only when it applies. onRequest parses a valid reply into an ErrorCode on
 * workInfo, and throws on a missing or error reply.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.WorkmodifyController;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class ModifyOrderRequest extends BRequest {

	public WorkmodifyController.WorkModifiy workInfo;
	
	public ModifyOrderRequest(OutputStream sendStream, MessagePackable info) {

		super(sendStream, info);
		// The info passed in must be a WorkmodifyController.WorkModifiy, or the cast throws.
		workInfo = (WorkmodifyController.WorkModifiy) info;
	}
	
	@Override
	public void onRequest() throws ConnectionException
	{
		super.onRequest();
		
		Node temp = getResultNode();
		// A null result counts as an error, just like an error node.
		if ((temp != null) && (!ErrorResult.isErrorNode(temp))) {
			ErrorCode errorCode = new ErrorCode();
			errorCode.parserXml(temp);
			workInfo.setResultErrorCode(errorCode);
		}else {
			throw new ConnectionException("Return Error Node", 
					R.string.TransactionError_TransactionNotExists);
		}
	}
	
	@Override
	public ComunicationObject BuildRequest() {
		
		this.methods = "ModifyOrder";		
		arguments = new Element("Arguments");
		
		boolean afterDecimal = true;
		// Price modes of the first and the second order
		int buyPriceMode = workInfo.isNormal ? 0 : 3;
		int sellPriceMode = !workInfo.isNormal ? 0 : 3;
		
		arguments.appendChild(XmlElementHelper.create("OrderID", workInfo.getOrderId()));
		arguments.appendChild(XmlElementHelper.create("price", workInfo.getPrice(afterDecimal, buyPriceMode)));
		
		String price2 = workInfo.getPrice(afterDecimal, sellPriceMode);
		// The second order is sent only when both its id and its price are non-empty. Otherwise
		// the elements are still sent, but empty.
		if (workInfo.getOrderId2().length() > 0 && price2.length() > 0) {
			arguments.appendChild(XmlElementHelper.create("OrderID2", workInfo.getOrderId2()));
			arguments.appendChild(XmlElementHelper.create("Price2", price2));
		}else {
			arguments.appendChild(XmlElementHelper.create("OrderID2", ""));
			arguments.appendChild(XmlElementHelper.create("Price2", ""));
		}
		
		//第一部分
		if (workInfo.getIfDonechecked() == true) {
			// Done-order prices use the base mode plus 1 and plus 2. For example, with
			// buyPriceMode 3 the modes are 4 and 5.
			arguments.appendChild(XmlElementHelper.create("DoneOrder1LMTPrice", workInfo.getPrice(afterDecimal, buyPriceMode + 1)));
			arguments.appendChild(XmlElementHelper.create("DoneOrder1STTPrice", workInfo.getPrice(afterDecimal, buyPriceMode + 2)));
		}else {
			arguments.appendChild(XmlElementHelper.create("DoneOrder1LMTPrice", ""));
			arguments.appendChild(XmlElementHelper.create("DoneOrder1STTPrice", ""));
		}
		
		//第二部分
		if ((workInfo.getIfDonechecked() == true) 
				&& (workInfo.getOrderId2().length() > 0) 
				&& (price2.length() > 0)) {
			arguments.appendChild(XmlElementHelper.create("DoneOrder2LMTPrice", workInfo.getPrice(afterDecimal, sellPriceMode + 1)));
			arguments.appendChild(XmlElementHelper.create("DoneOrder2STTPrice", workInfo.getPrice(afterDecimal, sellPriceMode + 2)));
		}else {
			arguments.appendChild(XmlElementHelper.create("DoneOrder2LMTPrice", ""));
			arguments.appendChild(XmlElementHelper.create("DoneOrder2STTPrice", ""));
		}
		// OCO  
		arguments.appendChild(XmlElementHelper.create("IsOCO", workInfo.getOCOchecked().toString()));
		
		// 加分期資訊
		if ((workInfo.getInstalmentInfo() != null) 
				&& (workInfo.getInstalmentInfo().isAdvancePayment() || workInfo.getInstalmentInfo().isInstalment())) {
			arguments.appendChild(XmlElementHelper.create("InstalmentData", 
					workInfo.getInstalmentInfo().getWorkModifyInfo()));
		}

		return super.BuildRequest();
	}
}
