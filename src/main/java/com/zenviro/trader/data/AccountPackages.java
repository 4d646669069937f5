/*
 * Buffers account DOM nodes by their TransportSequence number so a later caller can take out the
 * node for a given sequence. putAccount and popupAccount lock on the instance, and a node is
 * removed when it is taken, so each stored node is returned at most once.
 */
package com.zenviro.trader.data;

import android.util.Log;
import android.util.SparseArray;

import com.zenviro.trader.message.MyDom;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountPackages {
	final SparseArray<Node> AccountNodes = new SparseArray<Node>();

	public void Init() {
		AccountNodes.clear();
	}

	public void putAccount(Node account) {
		synchronized (this) {
			Log.w("MY_DEBUG2", "putAccount : " + getSequence(account));
			// A second node with the same sequence replaces the first; nodes without the number
			// are stored under -1.
			AccountNodes.put(getSequence(account), account);
		}
	}

	public Node popupAccount(int Sequence) {
		synchronized (this) {
			Node ret = AccountNodes.get(Sequence);
			if (ret != null) {
				AccountNodes.remove(Sequence);
			}
			return ret;
		}
	}

	/**
	 * Looks for a TransportSequence child first, then an attribute, and gives -1 if neither
	 * exists.
	 */
	public static int getSequence(Node account) {
		int ret = -1;
		NodeList properties = account.getChildNodes();
		for (int i = 0; i < properties.getLength(); i++) {
			Node item = properties.item(i);
			if (item.getNodeName().equals("TransportSequence")) {
				ret = MyDom.parseInteger(item);
				return ret;
			}
		}

		NamedNodeMap attrs = account.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node item = attrs.item(i);
			if (item.getNodeName().equals("TransportSequence")) {
				ret = MyDom.parseInteger(item);
				return ret;
			}
		}
		return ret;
	}
}
