/*
 * Sends a logout and waits a short time for the reply without reading it. onRequest sets a
 * 3-second wait and builds the "Logout" command with empty arguments. It registers a signal under
 * the invoke id, writes the packet under the stream lock, logs it and waits on the signal.
 */
package com.zenviro.trader.com.request;

import android.util.Log;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.PacketBuilder;
import com.zenviro.trader.com.util.SignalHelper;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

public class LogOutRequest extends BRequest {

	
	public LogOutRequest(OutputStream sendStream, MessagePackable info) {
		
		super(sendStream, info);
	}

	@Override
	public void onRequest() throws ConnectionException {
		
		// Caps the wait below so logout never blocks longer than 3 seconds.
		setSignalWaitTime(3000L);		//3 sec
		
		try {
			ComunicationObject comObj = BuildRequest();

			String key = comObj.getInvokeID();
			
			this.signal = SignalHelper.Add(key);

			byte[] request = PacketBuilder.Build(comObj);
			synchronized (stream){
				stream.write(request);
				stream.flush();
			}
			
			Log.d("MY_DEBUG", "LogOutRequest:" + new String (request));
			
			synchronized (signal){
				// The wait ends on notify or on timeout. No result is parsed, so a missing reply
				// goes unnoticed.
				signal.wait(SignalWaitTime);
			}
		} catch (Exception e) {
			throw new ConnectionException("BRequest.onRequest()", e); 
		}
	}
	

	@Override
	public ComunicationObject BuildRequest() {
		
		methods = "Logout";
		arguments = new Element("Arguments");
		
		return super.BuildRequest();
	}

}
