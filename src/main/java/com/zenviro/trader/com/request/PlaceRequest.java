/*
 * Places an order. BuildRequest wraps the instruction's own element in Arguments under the method
 * "Place". onRequest throws on a missing or error reply, and otherwise stores the parsed ErrorCode
 * on the instruction. stopRequest also flags the instruction as timed out.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class PlaceRequest extends BRequest {

	public PlacingInstruction placeInfo;
	
	public PlaceRequest(OutputStream sendStream, PlacingInstruction Info) {

		super(sendStream, Info);
		placeInfo = Info;
	}

	@Override
	public void onRequest() throws ConnectionException {
		
		super.onRequest();
		Node temp = getResultNode();
		// A null result is handled the same as an error node.
		if ((temp == null) || (ErrorResult.isErrorNode(temp))) {
			throw new ConnectionException("Return Error Node", 
					R.string.TransactionError_TransactionNotExists);
		}else {
			ErrorCode errorCode = new ErrorCode();
			errorCode.parserXml(temp);
			placeInfo.setResultErrorCode(errorCode);
		}
	}
	
	@Override
	public void stopRequest() {
		
		super.stopRequest();
		// The DQ time-out flag is set after the inherited stop, so any stop of this request marks
		// the instruction as timed out.
		placeInfo.setDQTimeOut(true);
	}
	
	@Override
	public ComunicationObject BuildRequest() {

		this.methods = "Place";
		arguments = new Element("Arguments");
		
		// The instruction builds its own element. This method only adds it under Arguments.
		Element elePlace = placeInfo.createElement();
		arguments.appendChild(elePlace);

		return super.BuildRequest();
	}
	

}
