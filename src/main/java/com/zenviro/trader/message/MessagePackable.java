/*
 * Contract for messages that read themselves from a DOM node and build a XOM element.
 */
package com.zenviro.trader.message;

import nu.xom.Element;

import org.w3c.dom.Node;

public interface MessagePackable
{
	boolean setValue(Node item);
	void parserXml(Node node);
	Element createElement();
	
}
