/*
 * Sends a delivery-address lookup and stores the answer. BuildRequest sets the method
 * "GetDeliveryAddress" with one AddressId argument taken from the instrument's delivery point
 * group id. onRequest runs the inherited request, then copies the text of the result's
 * content_result child into the MakeDelivery object.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.MakeDelivery;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetDeliveryAddress extends BRequest {
	
	private MakeDelivery mInfo;
	public GetDeliveryAddress(OutputStream sendStream, MakeDelivery info) {
		
		super(sendStream, info);
		mInfo = info;
	}
	
	@Override
	public void onRequest() throws ConnectionException 
	{
		super.onRequest();
		
		Node temp = getResultNode();
		// An error result throws before any child is read, so the stored addresses are left as
		// they were.
		if (ErrorResult.isErrorNode(temp)){
			throw new ConnectionException("Return Error");
		}
		
		NodeList childs = temp.getChildNodes();
		// Only the first content_result child is used. If there is none, the loop ends without
		// touching mInfo.
		for (int i = 0; i < childs.getLength(); i++) {
			temp = childs.item(i);
			if (temp.getNodeName().equals("content_result")){
				mInfo.setDeliveryAddressesInfo(MyDom.getString(temp));
				break;
			}
		}
	}
	
	@Override
	public ComunicationObject BuildRequest() {
		methods = "GetDeliveryAddress";
		arguments = new Element("Arguments");
		arguments.appendChild(XmlElementHelper.create("AddressId", mInfo.getInstrument().getDeliveryPointGroupId().toString()));

		return super.BuildRequest();
	}
}
