/*
 * One log entry parsed from XML, with ID, Time and Description matched case-insensitively. It also
 * has an isExpanded flag that parsing leaves untouched. Entries order by ascending Id.
 */
package com.zenviro.trader.message;

import java.util.Date;

import org.w3c.dom.Node;

public class LogDetail extends BCmpMessage
{
	public int Id;
	public Date	Time;
	public String Description;
	private boolean	isExpanded = false;
	
	public int getID(){ return this.Id;}
	public Date getTime(){return this.Time;}
	public String getDescription() {return this.Description;}
	public boolean isExpanded() { return isExpanded; }
	public void setExpanded(boolean expanded) { isExpanded = expanded ;}

	@Override
	public boolean setValue(Node item)
	{		
		boolean ret = true;
		String nodeName = item.getNodeName();
		if(nodeName.equalsIgnoreCase("ID"))
		{
			this.Id = MyDom.parseInteger(item);
		}
		else if(nodeName.equalsIgnoreCase("Time"))
		{
			this.Time = MyDom.parseDate(item);
		}
		else if(nodeName.equalsIgnoreCase("Description"))
		{
			this.Description = MyDom.getString(item);
		}
		else
		{
			ret = false;
		}
		return ret;
	}
	@Override
	public LogDetail getNewInstance() {
		return new LogDetail();
	}

	@Override
	public int compareTo(BCmpMessage another)
	{
		final LogDetail other = (LogDetail)another;
		// Subtracting Ids orders entries ascending; the argument must be a LogDetail or the cast
		// throws ClassCastException.
		return this.Id - other.Id;
	}
}
