/*
 * Holds one pending call: its invoke ID, its method name, and the reply as a XOM Element or a DOM
 * Node. Every accessor locks the instance, which is the same monitor that
 * SignalContainer.NotifyAllSignalObject notifies.
 */
package com.zenviro.trader.com;

import nu.xom.Element;

import org.w3c.dom.Node;

public class SignalObject {
	private String _invokeID;
	private String _method;
	private Element _result;
	private Node _resultNode;

	public synchronized String getInvokeID() {
		return _invokeID;
	}

	public synchronized void setInvokeID(String _invokeID) {
		this._invokeID = _invokeID;
	}

	public synchronized Element getResult() {
		return _result;
	}

	public synchronized void setResult(Element _result) {
		this._result = _result;
	}

	public synchronized Node getResultNode() {
		return _resultNode;
	}

	public synchronized void setResultNode(Node _result) {
		this._resultNode = _result;
	}

	public synchronized void setMethod(String method) {
		this._method = method;
	}

	public synchronized String getMethod() {
		return this._method;
	}
}
