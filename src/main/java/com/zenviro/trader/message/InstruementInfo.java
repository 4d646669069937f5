/*
 * Joins the ids of the instruments in sortListArray, in list order, into one comma-separated
 * string, either wrapped as an Id child of an InstrumentIDs element or returned bare.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.InstrumentSelectableItem;

import java.util.ArrayList;

import nu.xom.Element;

public class InstruementInfo  extends BMessage
{
	public ArrayList<InstrumentSelectableItem> sortListArray= new ArrayList<InstrumentSelectableItem>();
	

	@Override
	public Element createElement() {		
		Element insIds = new Element("InstrumentIDs");
		String ids = "";
		 for(int i=0;i<sortListArray.size();i++)
		 {			
			 InstrumentSelectableItem sym = sortListArray.get(i);
			 // A comma goes only before a following item, so ids a, b, c give "a,b,c" and an empty
			 // list gives an empty string.
			 if(i+1 < sortListArray.size())
				 ids += sym.Id.toString() + ",";
			 else
				 ids += sym.Id.toString();
		 }
		
		insIds.appendChild(XmlElementHelper.create("Id", ids));
		return insIds;
	}
	
	public String getElementString() {		
		String ids = "";
		 for(int i=0;i<sortListArray.size();i++)
		 {			
			 InstrumentSelectableItem sym = sortListArray.get(i);
			 if(i+1 < sortListArray.size())
				 ids += sym.Id.toString() + ",";
			 else
				 ids += sym.Id.toString();
		 }
		return ids;
	}
}
