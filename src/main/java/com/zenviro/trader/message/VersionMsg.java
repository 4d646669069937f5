/*
 * Describes an app version parsed from XML, with a code, a name, a download path and localized
 * text, and picks the text that matches the device language.
 */
package com.zenviro.trader.message;

import android.content.Context;

import com.zenviro.trader.util.TraderFunc;

import org.w3c.dom.Node;

public class VersionMsg extends BMessage {

	/**
	 * -1 means no versionCode node was parsed.
	 */
	public int versionCode = -1;

	public String versionName;

	public LocaleText string;

	public String downPath;

	public String themeName = "";

	public VersionMsg(){ 	versionCode = -1;	}
	
	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		if(item.getNodeName().equalsIgnoreCase("versionCode")){
			this.versionCode = MyDom.parseInteger(item);		
		}else if(item.getNodeName().equalsIgnoreCase("versionName")){
			this.versionName = MyDom.getString(item);
		}else if(item.getNodeName().equalsIgnoreCase("downPath")){
			this.downPath = MyDom.getString(item);
		}else if(item.getNodeName().equalsIgnoreCase("string")){
			// Each string node replaces any LocaleText parsed earlier.
			string = new LocaleText();
			string.parserXml(item);
		}else {
			ret = false;
		}
		return ret;
	}

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}
	
	public String getLocaleText(Context context){
		TraderEnums.LanguageType type = TraderFunc.getLanguageType(context);
		// CHS selects chs, CHT selects cht, and every other LanguageType, AUTO, ENG, MAL and JPN
		// included, selects eng. A string node must have been parsed first, since the field stays
		// null until then.
		return (type == TraderEnums.LanguageType.CHS ? this.string.chs : type == TraderEnums.LanguageType.CHT ? this.string.cht : this.string.eng);
	}
}
