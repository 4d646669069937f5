/*
 * Base for requests that go out over a shared output stream and block until the matching reply
 * arrives. A subclass sets methods and arguments in BuildRequest. onRequest builds the command,
 * registers a signal under its invoke id, writes the packet, waits on that signal and then hands
 * the reply node to info. Subclasses override onRequest, call super first and then read
 * getResultNode.
 */
package com.zenviro.trader.com.request;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.PacketBuilder;
import com.zenviro.trader.com.SignalObject;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.RequestCommandHelper;
import com.zenviro.trader.com.util.SignalHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Customer;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.QuotationClient;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BRequest implements IRequest
{
	/**
	 * Remote method name; a subclass sets it in BuildRequest before calling super.BuildRequest.
	 */
	public String methods;
	public Element arguments;
	public ComunicationObject object;
	
	public String session = "";
	
	public OutputStream stream;
	public MessagePackable  info;
	public SignalObject signal;
	/**
	 * Wait limit for the reply in milliseconds; 120000 is two minutes.
	 */
	public long SignalWaitTime = 120000;

	private boolean _IsQuotationRequest = false;
	
	public BRequest(OutputStream os, MessagePackable info)
	{
		this(os, info, false);
	}
	public BRequest(OutputStream os, MessagePackable info, boolean isQuotationRequest)
	{
		stream = os;
		this.info = info;
		_IsQuotationRequest = isQuotationRequest;

		// Quotation requests use the quotation client's session. Others use the customer session
		// and fall back to the account's session when that is null or empty. If the lookup throws,
		// the empty default stays.
		if(isQuotationRequest){
			QuotationClient qc = TraderApplication.getTrader().mTraderData.getAccount().getQuotationClientInfo();
			if(qc != null)
				session = qc.getSessionId();
		}else{
			try{
				Customer c = TraderApplication.getTrader().mTraderData.getCustomer();
				if(c != null)
					session = c.getSession();
				if (MyStringHelper.isNullOrEmpty(session))
				{
					Account account = TraderApplication.getTrader().getAccount();
					if (account != null)
						session = account.getSession();
				}
			}catch(Exception e)
			{
				Log.e("BRequest", "Get SessionId", e);
			}
		}
	}
	
	public long getSignalWaitTime() {
		return SignalWaitTime;
	}

	public void setSignalWaitTime(long signalWaitTime) {
		this.SignalWaitTime = signalWaitTime;
	}

	public void onRequest() throws ConnectionException
	{
		try
		{
			ComunicationObject obj = this.BuildRequest();
			String invokeId = obj.getInvokeID();
			// The signal is registered before the write, so it exists by the time any reply to
			// this invoke id can arrive.
			signal = SignalHelper.Add(invokeId);
			byte[] packet = PacketBuilder.Build(obj);
			TraderLog.d("MY_DEBUG", new String(packet));
			Log.d("MY_DEBUG", "this.stream.write(packet) packet.length = " + packet.length);
			synchronized (stream){
				stream.write(packet);
				stream.flush();
			}
			TraderLog.d("MY_DEBUG", "this.stream.flush()");
			try {
				synchronized (signal) {
					// Returns on reply, timeout or stopRequest, so the code below may find no result;
					// an interrupt ends the request with the flag restored. A reply that came before the wait is not waited for.
					if (signal.getResultNode() == null)
						signal.wait(SignalWaitTime);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw e;
			}

			Node node = getResultNode();
			if (null != node && info != null)
				info.parserXml(node);

		}catch(Exception e){
			// Every failure, including a null command from BuildRequest or an interrupt, reaches
			// the caller as a ConnectionException.
			throw new ConnectionException("BRequest.onRequest()", e);
		}
	}
	
	/**
	 * Wakes a thread waiting in onRequest. signal is set only once onRequest has started, so call
	 * this after that.
	 */
	public void stopRequest()
	{
		synchronized (signal) {
			signal.notify();
		}
	}

	public ComunicationObject BuildRequest()
	{
		ComunicationObject obj = null;
		if(methods != null){
			Element request = new Element("Request");
			obj = RequestCommandHelper.NewCommand(this.session, methods, request);
			if(arguments != null)
				request.appendChild(arguments);
		}
		else
		{
			// Without a method name, a bare Request is built only when a session exists; otherwise
			// null is returned.
			if (!MyStringHelper.isNullOrEmpty(this.session))
			{
				Element request = new Element("Request");
				obj = RequestCommandHelper.NewCommand(this.session, null, request);
			}
			else
				Log.e("BRequest", "session = nullOrEmpty");
		}
		return obj;
	}
	
	public Node getResultNode()
	{
		return signal.getResultNode();
	}
	
	/**
	 * Returns node itself when its name matches, otherwise the first direct child with that name.
	 * Deeper nodes are not searched, so searching for Account from Result in Result/Data/Account
	 * returns null.
	 */
	public Node getResultNode(Node node, String name)
	{
		if(node.getNodeName().equals(name))
			return node;
		
		if(node.hasChildNodes())
		{
			NodeList ns = node.getChildNodes();
			for(int i = 0; i<ns.getLength(); ++i)
			{
				node = ns.item(i);
				if(node.getNodeName().equals(name))
					return node;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns node itself when its name matches, otherwise its attribute of that name. Returns
	 * null when it has no such attribute.
	 */
	public Node getResultAttribute(Node node, String name)
	{
		if(node.getNodeName().equals(name))
			return node;
		
		if(node.hasAttributes())
			return node.getAttributes().getNamedItem(name);
		
		return null;
	}

	public boolean isQuotationRequest() {
		return _IsQuotationRequest;
	}
}
