package com.zenviro.trader.com;

import nu.xom.Element;

/**
 * One request to the server: the session it is sent under, its invoke id and its Request element.
 */
public class ComunicationObject {
	private String _session;
	private String _invokeID;
	private Element _root;

	public ComunicationObject(String session, String invokeId, Element root) {
		this._session = session;
		this._invokeID = invokeId;
		this._root = root;
	}

	public String getSession() {
		return _session;
	}

	public String getInvokeID() {
		return _invokeID;
	}

	public Element getRoot() {
		return _root;
	}
}
