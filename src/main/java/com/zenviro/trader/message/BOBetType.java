/*
 * Bet type record filled from child elements or attributes named Id, Code, HitCount, Description
 * and Name. It is keyed by Id so it can be stored through BMessage.parseValuesToMap.
 */
package com.zenviro.trader.message;

import java.util.UUID;

import org.w3c.dom.Node;

public class BOBetType extends BMessage implements IHashMapAbleMessage
{
	
	public UUID Id;
	public String Code;

	public int HitCount;
	public String Description;
	public String Name;

	public BOBetType(){	
	}

	@Override
	public boolean setValue(Node item) {
		String nodeName = item.getNodeName();
		
		if (nodeName.equals("Id"))
		{
			this.Id = MyDom.parseUUID(item);
		}
		else if (nodeName.equals("Code"))
		{
			this.Code = MyDom.getString(item);
		}
		else if (nodeName.equals("HitCount"))
		{
			// BOOrder uses this as the number of hits an order of this type has.
			this.HitCount = MyDom.parseInteger(item);
		}
		else if (nodeName.equals("Description"))
		{
			this.Description = MyDom.getString(item);
		}
		else if (nodeName.equals("Name"))
		{
			this.Name = MyDom.getString(item);
		}else
			return false;
		
		return true;
	}

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}

	@Override
	public UUID getHashKey() {
		return this.Id;
	}

	@Override
	public IHashMapAbleMessage getNewInstance() {
		return new BOBetType();
		
	}

	public UUID getId() {
		return Id;
	}

	public int getHitCount() {
		return HitCount;
	}

	public String getDescription() {
		return Description;
	}

	public String getName() {
		return Name;
	}

}
