/*
 * Parses an instrument unit from XML, reading the Id UUID and the integer Weight; setValue returns
 * false for any other element name.
 */
package com.zenviro.trader.message;

import java.util.UUID;

import org.w3c.dom.Node;

public class InstrumentUnit extends BMessage
{
	public UUID Id;
	public int Weight;
	/*
<InstrumentUnit>
<Id>e73cbfeb-49be-44eb-ab28-1fdf95228d3b</Id>
<Weight>-1</Weight>
</InstrumentUnit>
	 */
	@Override
	public boolean setValue(Node item)
	{
		String nodeName = item.getNodeName();
		boolean ret = true;
		if (nodeName.equals("Id"))
		{
			Id = MyDom.parseUUID(item);
		}
		else if (nodeName.equals("Weight"))
		{
			Weight = MyDom.parseInteger(item);
		}
		else
		{
			ret = false;
		}
		return ret;
	}
}
