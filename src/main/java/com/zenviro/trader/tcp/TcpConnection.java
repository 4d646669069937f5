/*
 * Wraps one client socket, TLS or plain as fixed at construction, with data streams over it.
 * setServer must run before prepareTcpConnect, which opens the socket, sets a 60 s read timeout,
 * checks the host name against the TLS session, and wraps the streams; the getters return null
 * until then. Checked connect failures surface as ConnectionException.
 */
package com.zenviro.trader.tcp;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TcpConnection {

	private final String TAG = "TcpConnection";

	public static final long TIME_OUT = 10 * 1000; // 10seconds

	private Socket socket;
	private String host = null;
	private int port = 0;
	private final boolean isSSLTcp;

	private DataInputStream _is;
	private DataOutputStream _os;

	public TcpConnection(boolean isSSL) {
		isSSLTcp = isSSL;
	}

	public boolean isSSL() {
		return this.isSSLTcp;
	}

	public void setServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getServerIp() {
		return host;
	}

	/**
	 * The port as a decimal string.
	 */
	public String getServerPort() {
		return (new Integer(this.port)).toString();

	}

	public void prepareTcpConnect() throws ConnectionException {
		try {
			if (isSSLTcp == true) {
				SSLContext ctx;
				ctx = SSLContext.getInstance("TLS");

				// default key managers, trust managers and random source
				ctx.init(null, null, null);

				SSLSocketFactory ssf = ctx.getSocketFactory();

				// createSocket connects to the host and port at once.
				SSLSocket sslSocket = (SSLSocket) ssf.createSocket(host, port);

				// TLS sockets get a 60 s read timeout, the same as plain sockets.
				sslSocket.setSoTimeout(60 * 1000);

				verifyHostname(sslSocket);

				socket = sslSocket;

			} else {
				socket = new Socket(host, port);
				socket.setSoTimeout(60 * 1000);
			}

			_is = new DataInputStream(socket.getInputStream());
			_os = new DataOutputStream(socket.getOutputStream());

		} catch (UnknownHostException e) {
			Log.e(TAG, e.toString());
			throw new ConnectionException("TcpConnect() UnknownHostException", e);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			throw new ConnectionException("TcpConnect() IOException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.toString());
			throw new ConnectionException("TcpConnect() NoSuchAlgorithmException", e);
		} catch (KeyManagementException e) {
			Log.e(TAG, e.toString());
			throw new ConnectionException("TcpConnect() KeyManagementException", e);
		}
	}

	/**
	 * Uses the platform default HTTPS hostname verifier; getSession completes the handshake if
	 * needed. On a mismatch the socket is closed and SSLPeerUnverifiedException, an IOException,
	 * is thrown, which prepareTcpConnect reports as a ConnectionException.
	 */
	private void verifyHostname(SSLSocket sslSocket) throws IOException {
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSession session = sslSocket.getSession();
		if (!verifier.verify(host, session)) {
			try {
				sslSocket.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
		}
	}

	public SSLSocket getSSLSocket() {
		// Null for plain connections.
		return isSSLTcp == true ? (SSLSocket) socket : null;
	}
	
	public Socket getSocket(){
		return socket;
	}
	
	
	public DataInputStream get_is() {
		return _is;
	}

	public DataOutputStream get_os() {
		return _os;
	}

	public boolean isConnected() throws IOException {
		return socket.isConnected();
	}

	/**
	 * Closes the streams and then the socket; an exception at any step is printed and the
	 * remaining steps are skipped.
	 */
	public void close() {
		try {
			if (_is != null)
				_is.close();

			if (_os != null)
				_os.close();

			socket.close();
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	public static class ConnectionRecoverHelper {

	}
}
