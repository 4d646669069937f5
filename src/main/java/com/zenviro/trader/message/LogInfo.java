/*
 * Log record stamped with server time, carrying a LogCode and a description. addDetailDescraption
 * appends an account Id and debug text, each at most once, by checking for its marker before
 * appending.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.Date;
import java.util.UUID;

public class LogInfo extends BMessage
{
	public LogInfo(){}
	public LogInfo(LogInfo.LogCode code,String descraption)
	{		
		this.logCode = code;
		this.dateTime = TimeHelper.getServerTimeInstance();
		// A null description falls back to the code's name, for example Ledger.
		this.descraption = (descraption==null)?code.toString():descraption;
	}
	public UUID	transactionId;
	public LogCode	logCode;
	public Date	dateTime;
	public String descraption;
	
	public void addDetailDescraption(UUID accountId, String debugInfo)
	{
		// The marker check keeps repeated calls from adding the same tag twice. descraption must
		// be non-null here, which the two-argument constructor ensures.
		if(accountId != null && !this.descraption.contains("[AccountId]"))
			this.descraption += "[AccountId]=" + accountId;
		if(!TraderFunc.StringIsNullOrEmpty(debugInfo) && !descraption.contains("[DebugInfo]"))
			this.descraption += "[DebugInfo]=" + debugInfo;
	}
	public enum LogCode
	{
		Placing, Ledger, Statement, PhysicalLedger, PhysicalDelivery;
	}
}
