/*
 * Manages the client's links to its servers: a TLS connection to the trade host, an optional plain
 * quotation connection, and TLS connections kept per counterparty key. Incoming traffic goes
 * through receiveData, which reads one framed package under a lock on the stream and turns its
 * content into message objects from XML, zlib-compressed XML or binary price data. start must run
 * before the stream getters return usable streams. Recovery state is a status plus a shared start
 * time, and threads wait on and are woken through that time's array.
 */
package com.zenviro.trader.tcp;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.BCommand;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.com.util.ZlibHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.EnumFlags;
import com.zenviro.trader.message.InstrumentMarket;
import com.zenviro.trader.message.KickoutCommand;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.util.TraderTrace;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.DataFormatException;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TcpClient {
	
	/**
	 * Cached from the trade connection by start; null until then, which isConnectionUnavailable
	 * treats as unavailable.
	 */
	private SSLSocket mSSLSocket;
	/**
	 * Set by start or resetQuotationConnection and cleared by stopQuotationConnection and close.
	 */
	private Socket mSocket_Q;
	private static final String TAG = "TcpClient";
	
	/**
	 * 作为4Bit Format 格式化的标识之一
	 */
	private boolean isCompressedAble = false;
	
	/**
	 * 环境变量 PACK_SIZE = 4*1024*1024  4M
	 */
	private static final int PACK_SIZE = 4 * 1024 * 1024;


	private TcpConnection mSSLConnection = null;
	
	private TcpConnection mConnection_Q = null;

	private EnumFlags.TcpStatus mTcpStatus = EnumFlags.TcpStatus.Normall;
	
	public static final long _TcpRecoverTimeout = 30 * 1000;
	/**
	 * Kept in an array so one object is both the monitor for wait_Recover and notifyAll_Recover
	 * and a mutable start time; 0 means no outage is being timed.
	 */
	private final long[] _RecoverBeginTime = new long[]{0};
	

	/**
	 * Keyed by CounterParty.GetKey(); every access here synchronizes on the map itself.
	 */
	private HashMap<String,TcpConnection> _TcpConnectionForCounterParty = new HashMap<String,TcpConnection>();

	private static boolean _DEBUG_LOGOUT = true;

	private boolean useQuotationServer = false;
	
	/**
	 * An empty array used only as the lock for the quotation socket.
	 */
	private Object _lockQuotationCon= new byte[0];

	public TcpClient(PathSetting.MyUrl tradeHost) {
		// Kept so resetQuotationConnection can rebuild the quotation connection later.
		mUrl = tradeHost;
		Init(tradeHost.getHost(), tradeHost.getPort(), tradeHost.getQuotation_host(), tradeHost.getQuotation_port());

	}

	private void Init(String host, int port, String quotation_host, int quotation_port) {
		mSSLConnection = new TcpConnection(true);
		mSSLConnection.setServer(host, port);
		
		// The quotation connection is created only when the setting allows it and the port is
		// positive; otherwise IsUseQuotationServer stays false.
		if(TraderSetting.IS_QuotationServerEnable() && quotation_port > 0){
			mConnection_Q = new TcpConnection(false);
			mConnection_Q.setServer(quotation_host, quotation_port);
			useQuotationServer = true;
		}

		_RecoverBeginTime[0] = 0;

		Log.d("Q_DEBUG", String.format("TcpClient.Init(%1s, %2d, %3s, %4d)", host, port, quotation_host, quotation_port));
	}

	/**
	 * 创建连接
	 *
	 * @throws ConnectionException
	 */
	public void start() throws ConnectionException {
		// If the TLS connect fails it throws here, so nothing below runs and the status is left as
		// it was.
		mSSLConnection.prepareTcpConnect();

		mSSLSocket = mSSLConnection.getSSLSocket();
		try {
			// The quotation link is opened only once the trade socket is bound.
			if (mSSLSocket.isBound() && mConnection_Q != null){
				mConnection_Q.prepareTcpConnect();
				mSocket_Q = mConnection_Q.getSocket();
				Log.i(TAG, "start mConnection_Q success");
			}
			
			Log.i(TAG, "start connection success");

		} catch (Exception e) {
			Log.e(TAG, "start connection failed", e);
			throw new ConnectionException("TcpClient.start()", e);
		}

		// Reached only after every connect attempted above has succeeded.
		mTcpStatus = EnumFlags.TcpStatus.Normall;

	}

	public boolean isConnectionUnavailable() {
		if (mSSLSocket == null || !mSSLSocket.isConnected() || mSSLSocket.isOutputShutdown() || mSSLSocket.isInputShutdown()) {
			return true;
		}

		return false;
	}
	
	public boolean isConnected() {
		// Returns true whenever the trade socket is connected; the quotation socket's state does
		// not change the outcome.
		if((IsUseQuotationServer() && mSocket_Q != null && mSocket_Q.isConnected() && mSSLSocket != null && mSSLSocket.isConnected()) 
			|| (mSSLSocket != null && mSSLSocket.isConnected())){
			return true;	
		}else {
			return false;
		}
		
	}
	/**
	 * An exception from any step stops the remaining closes and is only printed.
	 */
	public void close() {
		try {
			if (mSSLConnection != null)
				mSSLConnection.close();
			
			if (mConnection_Q != null){
				mConnection_Q.close();
				mSocket_Q = null;
			}
			
			synchronized (_TcpConnectionForCounterParty) {
				for (TcpConnection con : _TcpConnectionForCounterParty.values()) {
					con.close();
				}
				_TcpConnectionForCounterParty.clear();
			}

			Log.d("MY_DEBUG", " TcpClient close() ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DataOutputStream getOutputStream() {
		return mSSLConnection.get_os();
	}

	public DataInputStream getInputStream() {
		return mSSLConnection.get_is();
	}
	
	public boolean IsUseQuotationServer(){
		return this.useQuotationServer;
	}

	public TcpConnection getConnection() {
		return mSSLConnection;
	}
	
	public TcpConnection getConnection_Q() {
		return mConnection_Q;
	}
	
	
	public Socket getSocketQ(){
		return mSocket_Q;        
	}
	
	public DataInputStream get_is_Q() {
		return mConnection_Q.get_is();
	}

	public DataOutputStream get_os_Q() {
		return mConnection_Q.get_os();
	}

	public EnumFlags.TcpStatus getTcpStatus() {
		return mTcpStatus;
	}

	public void setTcpStatus(EnumFlags.TcpStatus tcpStatus) {
		// With recovery disabled the status is never changed here, so it keeps the value start
		// set.
		if (TraderSetting.IS_RecoverEnable() == false)
			return;

		synchronized (this) {
			mTcpStatus = tcpStatus;
			TraderLog.d("TCP_Recover", "this.mTcpStatus = " + tcpStatus);
		}
	}

	/**
	 * isConnected == false , for Recover
	 * 
	 * @param clock
	 */
	public void setConnectionUnavailableTime(long clock) {
		synchronized (_RecoverBeginTime) {
			_RecoverBeginTime[0] = clock;

			TraderLog.d("TCP_Recover", "setConnectionUnavailableTime " + clock);
		}
	}

	/**
	 * 是否要使用 4Bit格式化
	 * 
	 * @param is4BitFormat
	 */
	public void setIsCompressed(boolean is4BitFormat) {
		this.isCompressedAble = is4BitFormat;
	}

	/**
	 * The three receive entry points differ only in the stream read and in whether price packages
	 * are always parsed as binary.
	 */
	public List<Object> RecieveData(PackageHead head) throws ConnectionException {
		return receiveData(head, getInputStream(), false);
	}
	
	public List<Object> RecieveData_Q(PackageHead head) throws ConnectionException {
		return receiveData(head, mConnection_Q.get_is(), true);
	}
	
	public List<Object> RecieveData_C(PackageHead head, TcpConnection tcpConnection) throws ConnectionException {
		return receiveData(head, tcpConnection.get_is(), false);
	}
	
	/**
	 * A zero-length package gives an empty list. Price packages become one BCommand when
	 * compression is on or the read is from the quotation stream, else XML; other packages are
	 * decompressed only when compression is on and the head has the plain-string flag.
	 */
	private List<Object> receiveData(PackageHead head, DataInputStream inputStream, boolean isQuotationReceive) throws ConnectionException {
		List<Object> myList = new ArrayList<Object>();
		// A throwaway head lets callers that don't need the header flags pass null.
		if (head == null)
			head = new PackageHead();

		byte[] contentBuf = getPackage(head, inputStream);
		if (_DEBUG_LOGOUT) Log.d(TAG, " RecieveData getPackage() size = " + (contentBuf == null ? 0 : contentBuf.length));
		
		if (contentBuf != null) {
			if (head.isPrice()) {

				if (isCompressedAble == true || isQuotationReceive == true) {
					BCommand priceCommand = new BCommand();
					priceCommand.parsePrice(head, contentBuf);
					myList.add(priceCommand);
				} else
					myList = parserXml(contentBuf);

			} else if (isCompressedAble == true) {
				if (head.isPlainString()) {
					myList = parserCompressXmlBuf(contentBuf);
				} else {
					myList = parserXml(contentBuf);
				}
			} else
				myList = parserXml(contentBuf);
		}
		

		return myList;
	}

	/**
	 * 将压缩的协议解析出数据来
	 * 
	 * @param contentBuf
	 * @return
	 * @throws ConnectionException
	 */
	private List<Object> parserCompressXmlBuf(byte[] contentBuf) throws ConnectionException {
		List<Object> myList = new ArrayList<Object>();
		try {
			// Payloads of 40 bytes or fewer give an empty list. Layout is a 36-character UUID
			// text, four length bytes, then zlib data from offset 40; the length computed below is
			// used only for logging.
			if (contentBuf.length > 40)
			{

				int index = 0;
				UUID invokeId = UUID.fromString(new String(contentBuf, index, 36));
				index += 36;
				int compressLength = contentBuf[39] << (contentBuf[38] << 8) + 0 + (contentBuf[37] << 16) + (contentBuf[36] << 24);
				index += 4;
				Log.d("MY_LOG_FILE", "Recieve data invokeId = " + invokeId + " compressLength = " + compressLength + " contentLength = " + contentBuf.length);
				// A DataFormatException from here is rethrown as a ConnectionException.
				byte[] decompressContentBuf = ZlibHelper.Decompress(contentBuf, index, contentBuf.length - 40);
				Log.d("MY_LOG_FILE", "Recieve data decompressContentLength = " + decompressContentBuf.length);
				myList = parserXml(decompressContentBuf);

			}
		} catch (DataFormatException e) {
			throw new ConnectionException("parserCompressXmlBuf", e);
		}

		return myList;
	}

	private List<Object> parserXml(byte[] bufferXML) throws ConnectionException {
		List<Object> myList = new ArrayList<Object>();

		DocumentBuilderFactory dbfactory = DocumentBuilderFactory
				.newInstance();
		try {
			// Refusing DOCTYPE declarations stops the parser from processing DTDs and external
			// entities in server data; a parser without the feature keeps its defaults.
			dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try {
			DocumentBuilder domBuilder = dbfactory.newDocumentBuilder();

			InputStream in = new ByteArrayInputStream(bufferXML);
			// Parse and IO errors are rethrown as a ConnectionException.
			Document dom = domBuilder.parse(new InputSource(in));

			// Each top-level child of the document goes to parserXmlNode in document order, so the
			// list keeps that order.
			NodeList childList = dom.getChildNodes();

			Node item;

			for (int i = 0; i < childList.getLength(); i++) {
				item = childList.item(i);
				parserXmlNode(myList, item);
			}

			// Written to the log file only when the first parsed object is not a BCommand.
			if (TraderSetting.isWriteLogFile()
					&& (myList.size() > 0 && myList.get(0) instanceof BCommand == false)) {
				TraderTrace.writeLogFile(bufferXML);
				if (_DEBUG_LOGOUT)
					Log.i("MY_LOG_FILE", new String(bufferXML));

			}

		} catch (ParserConfigurationException e) {
			throw new ConnectionException("parserXml", e);
		} catch (SAXException e) {
			throw new ConnectionException("parserXml", e);
		} catch (IOException e) {
			throw new ConnectionException("parserXml", e);
		}

		return myList;
	}

	/**
	 * Maps a node name to a MessagePackable and lets it parse itself. An Account node is parsed
	 * into the account already held in the trader data, creating one only when none exists. A
	 * KickoutCommand throws instead of adding anything, ending the whole receive with the kick-out
	 * message resource.
	 */
	private void parserXmlNode(List<Object> myList, Node item) throws ConnectionException {
		Object o = null;
		String nodeName = item.getNodeName();

		if (nodeName.equals("Result")) {
			o = new BResult();
		} else if (nodeName.equals("Account")) {
			o = TraderApplication.getTrader().getTraderData().getAccount();

			if (o == null)
				o = new Account();
		} else if (nodeName.equals("KickoutCommand")) {
			o = new KickoutCommand();
			Log.w("MY_DEBUG", "The Server send a KickOutCommand!");
			throw new ConnectionException("KickoutCommand", R.string.Kickout);
		} else if (nodeName.equals("Request")) {
			// Request nodes are not parsed
		} else if (nodeName.equals("Commands")) {
			o = new BCommand();
		} else {
			Log.w("MY_DEBUG", "please add the node parser code of <" + nodeName + "/>");
		}

		// Request nodes and unknown names leave o null and are only logged.
		if (o != null) {

			try {
				MessagePackable objectMsg = (MessagePackable) o;
				objectMsg.parserXml(item);
				myList.add(objectMsg);
				if(_DEBUG_LOGOUT){
					Log.i(TAG, "Get and parse a Object of " + nodeName);
				}
				
			} catch (ClassCastException e) {
				// An object that is not MessagePackable is skipped and logged rather than thrown.
				Log.d(TAG, "parse ERROR of "+nodeName);
				Log.e(TAG, "Cannot convert from " + o.getClass().toString() + " to MessagePackable");
				e.printStackTrace();
			}

		} else {
			Log.w(TAG, "Get but not parse the Object of " + nodeName);
		}

	}

	/**
	 * Writes the buffer as given with no framing added, so the caller supplies any header. Empty
	 * buffers and ones of PACK_SIZE (4 MiB) or more are refused before writing; returns the number
	 * of bytes written.
	 */
	public static int sendPackage(byte[] buffer, DataOutputStream outputStream) throws ConnectionException {
		int dataLength = buffer.length;
		if (dataLength <= 0 || dataLength >= PACK_SIZE) {
			Log.e("TcpClient", "Package size error, send canceled!");
			throw new ConnectionException("Package size error, send canceled!");
		}

		try {
			outputStream.write(buffer);
			outputStream.flush();
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Tcp Socket IoException sendPackage", e);
		}

		return dataLength;

	}

	/**
	 * Locking the stream keeps the header and body of one package together when several threads
	 * read the same stream.
	 */
	private static byte[] getPackage(PackageHead head, DataInputStream inputStream) throws ConnectionException {
		try {
			int dataLength = 0;

			synchronized (inputStream) {
				dataLength = getHeadInfo(inputStream, head);

				byte[] dataByte = null;

				if (dataLength > PACK_SIZE) {
					Log.w(TAG, "RecieveData not adapter PACK_FLAG + dataLength = " + dataLength);
				}else {
					if (_DEBUG_LOGOUT) Log.d(TAG, " begin to Recieve package size of " + dataLength);
				}
				
				// A zero length returns null; a length at or above PACK_SIZE, or a negative one,
				// throws. Reads loop because read may return fewer bytes than asked, e.g. 10 000
				// bytes arriving as 4 096 then 5 904.
				if (dataLength > 0 && dataLength < PACK_SIZE) {
					dataByte = new byte[dataLength];

					int count = 0;
					int tempLen ;

					while (count < dataLength) {
						tempLen = inputStream.read(dataByte, count, dataLength - count);
						if (tempLen < 0)
							throw new ConnectionException("the end of the stream has been reached dataLength=" + dataLength + "count=" + count);

						count += tempLen;
					}

					if (count != dataLength)
						throw new ConnectionException("recieved size error, recieved fail!");
				} else if (dataLength != 0)
					throw new ConnectionException("recieved size error, recieved fail!");


				return dataByte;
			} // end of sycnronized InputStream
		} catch (IOException e) {
			throw new ConnectionException("Tcp Socket IoException - getPackage(PackageHead)", e);
		}
	}

	/**
	 * The header is six bytes read in order: flag bits, session length, then four length bytes
	 * with the least significant first. For length bytes 0x10, 0x02, 0x00, 0x00 the content length
	 * is 0x0210 = 528. A session of sessionLen bytes follows and is read fully before returning.
	 */
	private static int getHeadInfo(DataInputStream is, PackageHead head) throws EOFException, IOException {
		int ch6 = is.read();
		int ch5 = is.read();
		int ch4 = is.read();
		int ch3 = is.read();
		int ch2 = is.read();
		int ch1 = is.read();

		// The OR of the six values is negative only if some read returned -1 at end of stream.
		if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6) < 0) {
			TraderLog.e("TcpClient", "head.contentLen parse failed : [" + ch6 + "," + ch5 + "," + ch4 + "," + ch3 + "," + ch2 + "," + ch1 + "]");
			throw new EOFException();
		}

		// Flag bits: 0x01 price, 0x02 heartbeat, 0x04 heartbeat OK, 0x08 plain string.
		head.isPrice = (ch6 & 0x01) > 0;
		head.isHeartBeat = (ch6 & 0x02) > 0;
		head.isHeartBeatOk = (ch6 & 0x04) > 0;
		head.isPlainString = (ch6 & 0x08) > 0;
		head.sessionLen = ch5;

		head.contentLen = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
		
		// An oversized length is only logged here; getPackage is what rejects it.
		if(head.contentLen > PACK_SIZE){
			Log.e(TAG, "head.contentLen parse failed : [" + ch6 + "," + ch5 + "," + ch4 + "," + ch3 + "," + ch2 + "," + ch1 + "]");
		}

		if (head.sessionLen > 0) {
			byte[] bufSession = new byte[head.sessionLen];
			is.readFully(bufSession);
			// Decoded with the platform default charset.
			head.session = new String(bufSession);
		}

		return head.contentLen;

	}

	/**
	 * Blocks for up to _TcpRecoverTimeout (30 s) or until notifyAll_Recover; an interrupt ends the
	 * wait early and is only printed.
	 */
	public void wait_Recover() {
		Log.d("TCP_Recover", "wait_Recover...");

		try {
			synchronized (_RecoverBeginTime) {
				_RecoverBeginTime.wait(_TcpRecoverTimeout);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
	public void notifyAll_Recover() {
		Log.d("TCP_Recover", "notifyAll_Recover...");

		synchronized (_RecoverBeginTime) {
			_RecoverBeginTime.notifyAll();
		}
	}

	private PathSetting.MyUrl mUrl = null;
	
	/**
	 * Fails when the status is Unavailable, or when an outage start is recorded and over 30 s have
	 * passed. E.g. start 1 000 000 ms and now 1 031 000 ms give 1 000 000 − 1 031 000 + 30 000 =
	 * −1 000 < 0, so true.
	 */
	public boolean isRecoverFailed() {
		if (mTcpStatus == EnumFlags.TcpStatus.Unavailable)
			return true;

		if (_RecoverBeginTime[0] > 0
				&& (_RecoverBeginTime[0] - System.currentTimeMillis() + _TcpRecoverTimeout < 0))
			return true;

		return false;
	}
	
	
	/**
	 * quotation connection whether is unavailable
	 * @return
	 */
	public boolean isQuotationConnectionUnavailable(){
		synchronized(_lockQuotationCon){
			// Also true when the connection object exists but its socket was stopped.
			if(mConnection_Q == null || mSocket_Q == null || !mSocket_Q.isConnected() || mSocket_Q.isOutputShutdown() || mSocket_Q.isInputShutdown())
				return true;
			else
				return false;
		}
	}
	
	
	/**
	 * Only the socket is closed; the connection object stays, and resetQuotationConnection builds
	 * a new one.
	 */
	public void stopQuotationConnection(){
		synchronized(_lockQuotationCon){
			if(mSocket_Q != null){
				try{
					mSocket_Q.close();
				}catch(Exception ex){
					Log.d("TcpClient", "stopQuotationConnection", ex);
				}finally{
					mSocket_Q = null;
				}
				
			}
		}
	}
	
	/**
	 * reset quotation connection
	 * @return
	 */
	public boolean resetQuotationConnection(){
		
		// Builds a new connection when none exists or its socket was stopped. If one exists with
		// its socket set, this returns true without reconnecting. A non-positive port also counts as
		// success.
		if(mConnection_Q != null && mSocket_Q != null)
			return true;
		if(this.mUrl.getQuotation_port() <= 0)
			return true;
		
		// On failure this returns false without setting mSocket_Q, so the next call tries again.
		synchronized(_lockQuotationCon){
			mConnection_Q = new TcpConnection(false);
			mConnection_Q.setServer(this.mUrl.getQuotation_host(), this.mUrl.getQuotation_port());
			
			boolean result = true;
			try{
				mConnection_Q.prepareTcpConnect();
				mSocket_Q = mConnection_Q.getSocket();
				Log.i(TAG, "start mConnection_Q success");
			}catch(Exception ex){
				Log.e("TCP_Recover", "resetQuotationConnection()", ex);
				result = false;
			}
			return result;
		}
	} 
	
	
	
	/**
	 * Returns null when no connection is stored for the counterparty's key.
	 */
	public TcpConnection getTcpConnection(InstrumentMarket.CounterParty counterParty) {
		synchronized (_TcpConnectionForCounterParty){
			if(_TcpConnectionForCounterParty.containsKey(counterParty.GetKey()))
				return _TcpConnectionForCounterParty.get(counterParty.GetKey());
			else
			return null;
		}
	}
	
	public TcpConnection removeTcpConnection(InstrumentMarket.CounterParty counterParty) {
		synchronized (_TcpConnectionForCounterParty){
			if(_TcpConnectionForCounterParty.containsKey(counterParty.GetKey()))
				return _TcpConnectionForCounterParty.remove(counterParty.GetKey());
			else
			return null;
		}
	}

	/**
	 * Connects first and only then replaces any stored entry for the key, closing the old one; a
	 * failed connect leaves the map unchanged and returns null. The map lock is held during the
	 * connect, so other counterparty lookups wait for it.
	 */
	public TcpConnection createTcpConnection(InstrumentMarket.CounterParty counterParty) {
		synchronized (_TcpConnectionForCounterParty){
		TcpConnection con = new TcpConnection(true);
		try{
			con.setServer(counterParty.getIP(), counterParty.getPort());
			con.prepareTcpConnect();
			if(_TcpConnectionForCounterParty.containsKey(counterParty.GetKey()))
				_TcpConnectionForCounterParty.get(counterParty.GetKey()).close();
			
			_TcpConnectionForCounterParty.put(counterParty.GetKey(), con);
			
			return  _TcpConnectionForCounterParty.get(counterParty.GetKey());
		}catch(Exception ex ){
			Log.e(TAG, "getTcpConnection_CounterParty()", ex);
		}
		
		return null;
	}
	}
}
