/*
 * Holds one text in several languages, read from XML child elements named by language. The eng,
 * chs and cht fields are matched case-insensitively, with or without a "Label" suffix. Any other
 * element is kept under its exact name in a map created on first use. getValue picks the text for
 * a language and falls back to eng.
 */
package com.zenviro.trader.message;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class LocaleText extends BMessage
{
	public String eng = "";
	public String chs = "";
	public String cht = "";
	private Map<String,String> others = null;
	
	/*	
	<Description>
	<eng>The Account is not exist</eng>
	<chs>账号不存在</chs>
	</Description>
	*/
	@Override
	public boolean setValue(Node item)
	{
		boolean ret = true;
		if (item.getNodeName().equalsIgnoreCase("eng") || item.getNodeName().equalsIgnoreCase("engLabel"))
			this.eng = MyDom.getString(item);
		else if (item.getNodeName().equalsIgnoreCase("chs") || item.getNodeName().equalsIgnoreCase("chsLabel"))
			this.chs = MyDom.getString(item);
		else if (item.getNodeName().equalsIgnoreCase("cht") || item.getNodeName().equalsIgnoreCase("chtLabel"))
			this.cht = MyDom.getString(item);
		else 
			this.putOtherText(item.getNodeName(), MyDom.getString(item));
		return ret;
	}

	private void putOtherText(String key, String value)
	{
		if (null == this.others)
			this.others = new HashMap<String, String>();
		this.others.put(key, value);
	}

	private String getOtherText(String key)
	{
		if (null != others && this.others.containsKey(key))
			return this.others.get(key);
		return null;
	}

	public String getValue(TraderEnums.LanguageType l)
	{
		String ret;
		if(l == null || l == TraderEnums.LanguageType.ENG)
		{
			ret = this.eng;
		}
		else
		{
			switch (l)
			{
			case CHS:
				ret = this.chs;
				break;
			case CHT:
				ret = this.cht;
				break;
			default:
				// Other languages look up the map by the enum's toString, so element names must
				// match it exactly; missing or empty text then falls back to eng.
				ret = getOtherText(l.toString());
				break;
			}
		}
		if(null == ret || ret.equals(""))
		{
			ret = this.eng;
		}
		return ret;
	}
}
