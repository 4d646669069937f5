package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderException;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.tcp.ConnectionException;

import org.w3c.dom.Node;

/**
 * Contract for one server call: build the command, send it, then read its result node.
 */
public interface IRequest {
	
	/**
	 * Send the request and handle its result
	 * @throws ConnectionException 
	 */
	void onRequest() throws ConnectionException;
	
	/**
	 * Stop the request
	 * @throws TraderException 
	 */
	void stopRequest() throws TraderException;
	
	/**
	 * Get result node
	 */
	Node getResultNode ();

	/**
	 * Returns the command to send. Subclasses set methods and arguments, then delegate.
	 */
	ComunicationObject BuildRequest();

}
