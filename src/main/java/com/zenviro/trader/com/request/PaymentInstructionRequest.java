/*
 * Submits a payment instruction. BuildRequest sends each value from getSubmitStrings as a numbered
 * argument under the method "PaymentInstruction". onRequest does nothing on an error reply.
 * Otherwise it parses the reply into the PaymentInfo and, when an Account child is present, into
 * the shared account.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.PaymentInfo;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class PaymentInstructionRequest extends BRequest {

	private PaymentInfo mInfo;
	
	public PaymentInstructionRequest(OutputStream sendStream, PaymentInfo info) {

		super(sendStream, info);
		mInfo = info;
	}
	
	@Override
	public void onRequest() throws ConnectionException
	{
		super.onRequest();
		
		Node temp = getResultNode();
		// 錯誤結果不處理
		if (ErrorResult.isErrorNode(temp)){
			// Errors are dropped without throwing, so mInfo keeps its previous values.
			return;
		}
		
		// 修改出金相關資訊
		mInfo.parserXml(temp);
		
		// 帳戶相關餘額
		temp = getResultNode(temp, "Account");
		// The account is updated only when the reply carries an Account child.
		if (temp != null){
			Account account = TraderApplication.getTrader().mTraderData.getAccount();
			account.parserXml(temp);
		}
	}
	
	@Override
	public ComunicationObject BuildRequest() {
		
		methods = "PaymentInstruction";
		arguments = new Element("Arguments");
		
		// One <argumentN> element per submitted value
		String[] s = mInfo.getSubmitStrings();	
		// Names follow array order. For example, {"a","b"} becomes argument0="a" and
		// argument1="b", so the order of getSubmitStrings matters.
		for (int i = 0; i < s.length; i++) {
			arguments.appendChild(XmlElementHelper.create("argument" + i , s[i]));
		}

		return super.BuildRequest();
	}
	

}
