/*
 * Sends a heartbeat and keeps a shared helper that decides when a ping may be skipped. Callers
 * record I/O with setLastIOTime and call trySkipRequest before pinging; both lock the helper.
 * onRequest builds the command, registers a signal under its invoke id and writes the packet under
 * the stream lock. It then parses any result into info.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.PacketBuilder;
import com.zenviro.trader.com.util.SignalHelper;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;
import java.util.Date;

import org.w3c.dom.Node;

public class HeartbeatRequest extends BRequest {

	/**
	 * A single static helper, so every HeartbeatRequest shares the same I/O time and skip count.
	 */
	public static final Helper HeartbeatHelper = Helper.GetNew();

	public static class Helper {

		private Helper() {}

		public static final Helper GetNew() {
			return new Helper();
		}
		
		// 紀錄最後I/O的時間
		private Date _lastIOTime = null;
		// 略過ping的次數
		private int skipRequestCount = 0;
		
		// 記錄最後I/O的時間
		public void setLastIOTime (){
			// 線程安全
			synchronized (this) {
				// 紀錄現在時間
				this._lastIOTime = new Date();
			}
		}
		
		// 判斷是否可以略過Ping
		public boolean trySkipRequest (){
			// 略過ping
			boolean result = false;
			
			// 線程安全
			synchronized (this) {
				
				// Example: I/O happens at t=0 and a ping is asked at each second from t=1 to t=6.
				// The first five calls return true and raise skipRequestCount to 5. The sixth
				// returns false and clears both fields. Calls keep returning false until
				// setLastIOTime is called again.
				Date temp = this._lastIOTime;
				
				// 1.略過ping的次數小於5次
				if (skipRequestCount < 5){
					// 2.有進行過I/O
					if (temp != null){
						// 3.距離上次I/O間隔小於10秒(未進行I/O就開始發送Ping，不論是Client轉入背景還是斷線)
						 if ((new Date().getTime() - temp.getTime()) < 10 * 1000)
						 {
							 // 略過ping
							 result = true;
							 // 累計略過ping的次數
							 this.skipRequestCount++;
						 }
					}
				}
				
				if (!result){
					// 初始化相關變數
					this._lastIOTime = null;
					this.skipRequestCount = 0;
				}
			}
			
			return result;
		}
	}


	public HeartbeatRequest(OutputStream sendStream, MessagePackable info) {
		
		super(sendStream, info);
	}

	@Override
	public void onRequest() throws ConnectionException {
		
		try {
			ComunicationObject comObj = BuildRequest();

			String key = comObj.getInvokeID();
			
			this.signal = SignalHelper.Add(key);

			// Unlike LogOutRequest, this passes an extra byte value of 2 to PacketBuilder.Build.
			byte[] request = PacketBuilder.Build(comObj, (byte)2);
			synchronized (stream){
				stream.write(request);
				stream.flush();
			}

			// The result is parsed only when both the node and info are present, so a heartbeat
			// built with null info still works.
			Node temp = getResultNode();
			if (temp != null && info != null){
				info.parserXml(temp);
			}
		} catch (Exception e) {
			// Any failure, including a write error on the stream, comes out as a
			// ConnectionException.
			throw new ConnectionException("BRequest.onRequest()", e);
		}
	}
	
	@Override
	public ComunicationObject BuildRequest() {

		// methods is cleared before the inherited builder runs, so no method name is set for a
		// heartbeat.
		this.methods = null;			
		return super.BuildRequest();
	}

}
