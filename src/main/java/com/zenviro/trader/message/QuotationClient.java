/*
 * Keeps a client's session identity (user, client and session ids) parsed from XML nodes, together
 * with a pool of watchwords and a change flag for the quote policy id list. The watchwords string
 * is split into a de-duplicated list that PopWatchWord hands out one entry at a time, and
 * isNeedGetWatchWord reports when fewer than two remain so resetWatchwords can refill it; all
 * three lock on that list. A changed InstrumentQuotePolicyIDArray raises a flag that stays set
 * until setInstrumentQuotePolicyIDArrayChangeProcessed clears it.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.com.util.MyStringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

public class QuotationClient extends BMessage {

	public UUID UserId;
	public UUID ClientId;
	public String SessionId;
	public String InstrumentQuotePolicyIDArray ;
	public String Watchwords;

	private final List<String> unusedWatchwords = new ArrayList<String>();

	
	/**
	 * Node names are matched ignoring case, and both "SessionId" and "Session" set the session id.
	 */
	public boolean setValue(Node item){	

			boolean ret=true;
			String nodeName = item.getNodeName();
			if (nodeName.equalsIgnoreCase("UserId")) {
				UserId = MyDom.parseUUID(item);  
			} else if (nodeName.equalsIgnoreCase("ClientId")) {
				ClientId = MyDom.parseUUID(item); 
			} else if (nodeName.equalsIgnoreCase("Watchwords")) {
				String watchwords=MyDom.getString(item);
				initUnusedWatchwords(watchwords);
			} else if (nodeName.equalsIgnoreCase("InstrumentQuotePolicyIDArray")) {
				String newValue = MyDom.getString(item);
				// The first value received, while the field is still null, does not raise the
				// change flag; only a later different value does.
				if (InstrumentQuotePolicyIDArray != null
						&& !InstrumentQuotePolicyIDArray.equals(newValue)) {
					isInstrumentQuotePolicyIDArrayChanged = true;
				}
				InstrumentQuotePolicyIDArray = newValue;
			} else if (nodeName.equalsIgnoreCase("SessionId")
					|| nodeName.equalsIgnoreCase("Session")) {
				setSessionId(MyDom.getString(item));
			} else
				ret = false;  

		return ret;
	}

	/**
	 * Entries come out in their order in the original string, and null is returned once the pool
	 * is empty.
	 */
	public String PopWatchWord(){
		synchronized(unusedWatchwords ){
			if ( unusedWatchwords.size() > 0 ) 
				return unusedWatchwords.remove(0);
			else 
				return null;
		}
	}

	public boolean isNeedGetWatchWord( ){
		synchronized(unusedWatchwords){
			return unusedWatchwords.size() < 2;
		}
	}
	
	public UUID getUserId() {
		return UserId;
	}

	public UUID getClientId() {
		return ClientId;
	}

	public String getInstrumentQuotePolicyIDArray() {
		return InstrumentQuotePolicyIDArray;
	}

	private boolean isAuthenticated = false;
	private boolean isInstrumentQuotePolicyIDArrayChanged = false;

	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	public void setAuthenticated(boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;
	}

	public String getSessionId() {
		return SessionId;
	}

	public void setSessionId(String sessionId) { 
		SessionId = sessionId;
	}

	public void resetWatchwords( String wps ){
		Log.d("BVIManager", "resetWatchwords() watchwords = " + wps);
		initUnusedWatchwords( wps );
	}
	
	/**
	 * Skips empty entries and repeats while keeping order, so "a,,b,a" becomes [a, b]; the
	 * previous pool is discarded.
	 */
	private void initUnusedWatchwords( String watchwords  ){
		synchronized (unusedWatchwords ){
			Watchwords = watchwords;
			unusedWatchwords.clear();
			final String []array  = Watchwords.split(",");
			for( String s : array ){
				if ( !MyStringHelper.isNullOrEmpty(s ) &&
					 !unusedWatchwords.contains( s ))
					unusedWatchwords.add( s );
			}
		}
	}
	
	public boolean isInstrumentQuotePolicyIDArrayChanged() {
		return isInstrumentQuotePolicyIDArrayChanged;
	}

	public void setInstrumentQuotePolicyIDArrayChangeProcessed() {
		isInstrumentQuotePolicyIDArrayChanged = false;
	}

}
