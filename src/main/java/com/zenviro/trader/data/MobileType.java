/*
 * Loads visibility settings for a mobile type from an asset XML chosen by the numeric id; for
 * example, id 12 reads MobileType12.xml with a MobileType root. Its accountStatus and openContract
 * nodes each become a Group, whose unhandled children become Items keyed by node name, each
 * carrying an integer visible value. An id of zero or less skips loading and keeps the current
 * groups.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;

import java.util.HashMap;

import org.w3c.dom.Node;

public class MobileType extends BMessage
{

	private Group accountStatus=new Group();
	private Group openContract=new Group();
	private int id;
	public MobileType(int id)
	{
		this.id=id;
		Log.d("MobileType", "MobileType id "+id );
		if(id>0)
		{
			parserXml(MyDom.getNodeFromAssets(String.format("MobileType%1d.xml", id), "MobileType"));
		}
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Reloads from the new id's asset; a group is replaced only if that XML contains its node,
	 * otherwise the old group stays.
	 */
	public void setId(int id) {
		
		this.id = id;
		Log.d("MobileType", "MobileType id "+id );
		if(id>0)
		{
			parserXml(MyDom.getNodeFromAssets(String.format("MobileType%1d.xml", id), "MobileType"));
		}
	}

	public final class Item extends BMessage
	{

		@Override
		public boolean setValue(Node n)
		{
			// Only a "visible" node is handled beyond the base class, and it is parsed as an
			// integer.
			boolean rtn=super.setValue(n);
			if(rtn==false)
			{
				String nodeName = n.getNodeName();
				
				if(nodeName.equalsIgnoreCase("visible"))
				{
					visible = MyDom.parseInteger(n);
				}
				else
				{
					rtn = false;
				}
			}
			return rtn;
		}
		public String name;
		public Item(String name)
		{
			this.name=name;
		}
		public int getVisible() {
			return visible;
		}
		public int visible;
	}
	public final class Group extends BMessage
	{
		private HashMap<String, Item> items = new HashMap<String, Item>();

		public HashMap<String, Item> getItems() {
			return items;
		}
		public Item getItem(String name)
		{
			// Gives null for a name that was not in the XML.
			Item rtn=items.get(name);
			
			
			return rtn;
		}
		@Override
		public boolean setValue(Node n)
		{
			boolean rtn=super.setValue(n);
			if(rtn==false)
			{
				String nodeName = n.getNodeName();
				

				// Every node the base class does not handle becomes an Item named after the node;
				// a repeated name overwrites the earlier item.
				Item item=new Item(nodeName);
				
				item.parserXml(n);
				items.put(item.name, item);
			}
			return rtn;
		}
	}
	
	public Group getAccountStatus() {
		return accountStatus;
	}

	public Group getOpenContract() {
		return openContract;
	}

	@Override
	public boolean setValue(Node n)
	{
		
		// Each matching node builds a fresh Group, discarding the previous items; other nodes are
		// reported as not handled.
		boolean rtn=true;
		
		String nodeName = n.getNodeName();
		if(nodeName.equalsIgnoreCase("accountStatus"))
		{
			accountStatus=new Group();
			accountStatus.parserXml(n);
			Log.d("MobileType", "setValue accountStatus" );
		}
		else if(nodeName.equalsIgnoreCase("openContract"))
		{
			openContract=new Group();
			openContract.parserXml(n);
			Log.d("MobileType", "setValue openContract" );
		}
		else
		{
			rtn=false;
		}
		return rtn;
	}

}
