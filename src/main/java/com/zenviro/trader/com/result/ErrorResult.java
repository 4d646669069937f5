/*
 * Adds a static check for error replies to BResult.
 */
package com.zenviro.trader.com.result;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ErrorResult extends BResult {
	/**
	 * True when node is null, is named error, or has a direct child named error, with names
	 * compared ignoring case; otherwise false.
	 */
	public static boolean isErrorNode( Node node ){
		boolean isError = true;
		if(node != null)
			if(!node.getNodeName().equalsIgnoreCase("error")){
				NodeList childlist = node.getChildNodes();                 	
				for (int i = 0; i < childlist.getLength(); i++) {       
					Node item = childlist.item(i);
					if(item.getNodeName().equalsIgnoreCase("error")){
						return isError;
					}
				}
				isError = false;
			}     
	    return isError;
	}
}
