/*
 * Holds one voucher record that is filled from XML nodes, one field per call to setValue. setValue
 * matches each node name without regard to case and returns false for names it does not know.
 * Vouchers are ordered and looked up by ID alone, and getIndexOf searches a list with compareTo.
 * getType works out the state from UsedTime and from EndTime against the current time given by
 * TimeHelper. The getters format the fields as display strings.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.util.TimeHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

public class Voucher extends BCmpMessage {	
	public enum StateType{
		valid,
		Used,
		Expired
	}
	public UUID AccountID;

	public BigDecimal Amount;

	public Date BeginTime;

	public UUID CurrencyID;

	public Date EndTime;

	public UUID ID;

	public String UsedTime;
	
	@Override
	public boolean setValue(Node item) {
		boolean ret = true;

		String nodeName = item.getNodeName();
		
		if (nodeName.equalsIgnoreCase("ID")) {
			ID=MyDom.parseUUID(item);
		}
		else if (nodeName.equalsIgnoreCase("AccountID")) {
			AccountID=MyDom.parseUUID(item);
		}
		else if (nodeName.equalsIgnoreCase("CurrencyID")) {
				CurrencyID=MyDom.parseUUID(item);
		}
		else if (nodeName.equalsIgnoreCase("BeginTime")) {
			BeginTime=MyDom.parseDate(item);
		}
		else if (nodeName.equalsIgnoreCase("EndTime")) {
			EndTime=MyDom.parseDate(item);
		}
		else if (nodeName.equalsIgnoreCase("UsedTime")) {
			// UsedTime is kept as the raw node text rather than parsed, because isUsed only checks
			// whether it is empty.
			UsedTime=MyDom.getString(item);
		}
		else if (nodeName.equalsIgnoreCase("Amount")) {
			Amount=MyDom.parseBigDecimal(item);
		}
		else {
			// A false result tells the caller that this node is not a voucher field.
			ret = false;
		}
		
		return ret;
	}
	
	@Override
	public Voucher getNewInstance(){
		return new Voucher();
	}

	@Override
	public int compareTo(BCmpMessage another) {
		// Only ID takes part, so two vouchers with the same ID compare equal whatever their other
		// fields hold; the cast needs another to be a Voucher.
		return ID.compareTo(((Voucher)another).ID);
	}
	
	public static <T extends BCmpMessage> int  getIndexOf(List<T> srcList, T t){
		for(int i=0; i<srcList.size(); i++){
			// Returns the index of the first equal element; an empty list or no match gives -1.
			if(t.compareTo(srcList.get(i))==0) return i;
		}
		return -1;
	}
	
	public StateType getType(){
		// Used wins over time. Otherwise an EndTime equal to the current time gives compareTo 0,
		// so the voucher counts as Expired, not valid.
		return isUsed()?StateType.Used:(EndTime.compareTo(TimeHelper.getLTimeInstance()) > 0 ? StateType.valid: StateType.Expired );
	}
	
	public boolean isUsed(){
		return !MyStringHelper.isNullOrEmpty(UsedTime);
	}

	public String getBeginTime() {
		return TimeHelper.getTimeString(BeginTime, "yy-MM-dd");
				
	}

	public String getEndTime() {
		return TimeHelper.getTimeString(EndTime, "MM-dd HH:mm");
	}

	public String getUsedTime() {
		// truncate to the length of the "MM-dd HH:mm" pattern
		int length = "MM-dd HH:mm".length();
		// The pattern length is 11, so a longer UsedTime keeps only its first 11 characters and a
		// shorter one is returned whole.
		return UsedTime.length()>length? UsedTime.substring(0,length) :UsedTime;
	}
	public String getAmount(){
		return Amount.toString();
	}
}
