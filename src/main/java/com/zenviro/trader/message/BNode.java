package com.zenviro.trader.message;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A DOM node that can be walked down by child name.
 */
public class BNode {

	public Node mNode;

	public BNode(Node node) {
		mNode = node;
	}

	/**
	 * The first direct child named name, or null.
	 */
	public BNode getFirstChildBNode(String name) {
		NodeList children = mNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals(name)) {
				return new BNode(child);
			}
		}
		return null;
	}
}
