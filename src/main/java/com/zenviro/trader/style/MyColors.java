/*
 * Holds named theme colors read from an XML node. initColorMaps replaces the whole map with one
 * ColorType per child node, keyed by the node's name, and the getters look entries up by that
 * name. Entries whose text starts with "#" also carry a parsed color int; other entries keep only
 * their raw string.
 */
package com.zenviro.trader.style;

import android.graphics.Color;
import android.util.Log;

import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyColors {
	public final HashMap<String, ColorType> mMap = new HashMap<String, ColorType>();

	public MyColors() {
		super();
	}

	/**
	 * A later child with the same name overwrites an earlier one. A child whose parse throws, such
	 * as one with a malformed "#" value, is logged and skipped.
	 */
	public void initColorMaps(Node node) {
		if (node != null) {
			mMap.clear();
			NodeList properties = node.getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node item = properties.item(i);
				try {
					ColorType dt = new ColorType();
					dt.parserXml(item);
					mMap.put(dt.name, dt);
				}catch (Exception e) {
					Log.e("MyColors", "initColorMaps", e);
				}
			}
		}
	}

	public String getValue(String name) {
		String ret = null;
		ColorType t = mMap.get(name);
		if(t != null) {
			ret = t.value;
		}
		return ret;
	}

	public int getColor(String name) {
		
		return getColor(name, 0);
	}

	/**
	 * Returns defaultColor only for an unknown name; a known entry whose value does not start with
	 * "#" returns 0.
	 */
	public int getColor(String name, int defaultColor) {
		int ret = defaultColor;
		ColorType t = mMap.get(name);
		if(t != null) { 
			ret = t.color;
		}
		return ret;
	}

	public boolean isExist(String name) {
		boolean isExist = mMap.containsKey(name);
		Log.d("MENU_X", name + " isExist = " + isExist);
		return isExist;
	}

	class ColorType extends BMessage {
		String name;
		String value;
		int color = 0;

		@Override
		public void parserXml(Node node) {
			synchronized (this) {
				name = node.getNodeName();
				value = MyDom.getString(node);
				if (value != null && value.startsWith("#")) {
					color = Color.parseColor(value);
				}
			}
		}
	}
}
