/*
 * Helpers for XOM elements and a W3C DOM node: parsing an XML string to its root element, building
 * text elements, and adding attributes from objects, with dates formatted by MyDom.
 */
package com.zenviro.trader.com.util;

import com.zenviro.trader.message.MyDom;

import java.io.IOException;
import java.util.Date;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;
import nu.xom.Text;
import nu.xom.ValidityException;

import org.w3c.dom.Node;

public class XmlElementHelper {
	public static Element parse(String node) throws ValidityException, ParsingException, IOException {
		Builder bl = new Builder();
		// Parses the string itself as XML, with an empty base URI.
		Document doc = bl.build(node, "");

		Element ele = doc.getRootElement();
		return ele;
	}

	public static Element create(String name, String value) {
		Element element = new Element(name);
		element.appendChild(new Text(value));
		return element;
	}

	public static void addAttr(Element dst, String name, Object value) {
		String strValue = null;
		// A null element, name or value, or a blank string result, adds no attribute.
		if (dst != null && name != null && value != null) {
			if (value instanceof Date) {
				strValue = MyDom.formatDate((Date) value);
			}
			else if (value instanceof String) {
				strValue = (String) value;
			}
			else {
				strValue = value.toString();
			}
		}
		if (!MyStringHelper.isNullOrEmpty(strValue)) {
			dst.addAttribute(new Attribute(name, strValue));
		}
	}

	public static void addAttrAllowEmpty(Element dst, String name, Object value) {
		String v=null;
		// Unlike addAttr, an empty or blank string is still written; only a null result is
		// skipped.
		if (dst != null && name != null && value != null) {
			if (value instanceof Date) {
				v=(MyDom.formatDate((Date) value));
			}
			else if (value instanceof String) {
				v=((String) value);
			}
			else{
				v=(value.toString());
			}
		}
		if(v!=null){
			dst.addAttribute(new Attribute(name, v));
		}
	}

	public static void addAttr(Element dst, String name, boolean value) {
		dst.addAttribute(new Attribute(name, Boolean.valueOf(value).toString()));
	}
	
	/**
	 * True only for a non-null node without children whose value is null or blank; a childless
	 * element counts, since DOM gives elements a null node value.
	 */
	public static boolean isNodeValueNull(Node node){
		if(node!=null){
			if(!node.hasChildNodes()){
				return MyStringHelper.isNullOrEmpty(node.getNodeValue());
			}
		}
		return false;
	}
}
