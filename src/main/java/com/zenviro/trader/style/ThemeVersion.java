/*
 * Fills a theme version from XML: setValue takes one node at a time and sets name or code,
 * returning false for any other node name.
 */
package com.zenviro.trader.style;

import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;

import org.w3c.dom.Node;

public class ThemeVersion extends BMessage
{
	public String name;
	public int code;  
	
	public ThemeVersion()
	{
		name="";
		code=0;
	}

	@Override
	public  boolean setValue(Node node)
	{		
		boolean retval = true;
		String nodeName = node.getNodeName();
		if      (nodeName.equals("name")) 
		{
			name = MyDom.getString(node);
		}
		else if (nodeName.equals("code")) 
		{
			String codeStr = MyDom.getString(node);
			// "ApkCode" in any case copies the app's own version code. Any other text must be a
			// decimal integer, or parseInt throws NumberFormatException.
			if(codeStr.equalsIgnoreCase("ApkCode"))
			{
				code = TraderSetting.getInstance().getTraderVersion().getVerCode();
			}
			else
			{
				code = Integer.parseInt(codeStr);	
			}
		} 		
		else
			retval = false;
		return retval;
	}	
}
