/*
 * Builds a request by wrapping the session and a fresh random UUID string in a ComunicationObject,
 * then appends an InvokeId element and, when a method name is given, a Method element to the
 * caller's root.
 */
package com.zenviro.trader.com.util;

import com.zenviro.trader.com.ComunicationObject;

import java.util.UUID;

import nu.xom.Element;

public final class RequestCommandHelper {
	static public ComunicationObject NewCommand(String session, String methodName, Element root) {
	    UUID InvokeId = UUID.randomUUID(); 
	    ComunicationObject target = new ComunicationObject(session, InvokeId.toString(), root);

	    root.appendChild(XmlElementHelper.create("InvokeId", target.getInvokeID()));
	    if (methodName != null) {
	        root.appendChild(XmlElementHelper.create("Method", methodName));
	    }
	    return target;
	}
}
