/*
 * Reports one user action to the server under the method "saveLog". It sends a log code, a
 * formatted time, a description and an optional transaction id. Unlike most requests here,
 * onRequest returns quietly on an error result. When the reply carries an Account child, it is
 * parsed into the shared account.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.LogInfo;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * 紀錄使用者使用交易的功能
 */
public class LogRequest extends BRequest {
	
	private LogInfo mLogInfo;
	
	public LogRequest(OutputStream sendStream, LogInfo info) {
		
		super(sendStream, info);
		
		mLogInfo = info;
	}
	
	@Override
	public void onRequest() throws ConnectionException 
	{
		super.onRequest();
		
		Node temp = getResultNode();
		if (ErrorResult.isErrorNode(temp)){
			// An error reply is ignored so a failed log never interrupts the caller.
			return;
		}

		temp = getResultNode(temp, "Account");
		// The Account child is optional. The account is updated only when the reply includes one.
		if (temp != null){

			Account account = TraderApplication.getTrader().mTraderData.getAccount();
			account.parserXml(temp);
		}
	}
	
	@Override
	public ComunicationObject BuildRequest() {
		
		methods = "saveLog";
		arguments = new Element("Arguments");

		// argument 0 (int) : 紀錄Log的識別碼
		arguments.appendChild(XmlElementHelper.create("logCode", mLogInfo.logCode.toString()));
		// argument 1 (dateTime) : 執行時間
		// 格式正確: yyyy-MM-dd HH:mm:ss.SSS, 例:2015-04-08 16:29:00.000
		arguments.appendChild(XmlElementHelper.create("dateTime", TraderFunc.getTime(mLogInfo.dateTime, "yyyy-MM-dd HH:mm:ss.SSS")));
		// argument 2 (string) : 描述
		arguments.appendChild(XmlElementHelper.create("descraption", mLogInfo.descraption));
		// argument 3 (string, 可傳空字串) : 交易編號
		arguments.appendChild(XmlElementHelper.create("transactionId", 
				mLogInfo.transactionId == null ? "" : mLogInfo.transactionId.toString()));

		return super.BuildRequest();
	}
}
