// Stand-in for the app's trade server, a service a test run can't reach: its TLS connection, frames,
// sessions and request dispatch; it starts the web-server stand-in (HttpStandIn) alongside.
// Plain JDK 17.
package standin;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.w3c.dom.Element;

/**
 * Listens on loopback only. Each handler file registers its requests in the constructor.
 * Usage: java standin.StandInServer [port (4523)] [key store (target/standin/server.p12)] [tick ms (2000)]
 */
public final class StandInServer {

	/** Answers one request with the payload that follows the reply's InvokeId. */
	interface Handler {
		String handle(Connection c, Request r, Model.Session s) throws Exception;
	}

	static final String HEARTBEAT = "#heartbeat";	// dispatch key of a request without a Method
	private static final Set<String> OPEN = Set.of("Login", "LoginCounterTrader");	// the requests sent without a session
	private static final int PACK_SIZE = 4 * 1024 * 1024;
	private static final long REPLY_DELAY_MILLIS = 20;	// the app misses a reply that comes before it waits for it

	private final Model model = new Model();
	private final Map<String, Handler> handlers = new HashMap<>();
	private final List<Connection> connections = new ArrayList<>();
	private final PriceFeed prices;
	private final HttpStandIn http = new HttpStandIn(this, HttpStandIn.PORT);	// the web server, alongside
	private final int requestedPort;
	private final String keyStore;
	private SSLServerSocket server;
	private volatile boolean stopped;

	public StandInServer(int port, String keyStore) {
		this(port, keyStore, 2000);
	}

	/** tickMillis 0: no timer, prices move only through pushTick. */
	public StandInServer(int port, String keyStore, long tickMillis) {
		this.requestedPort = port;
		this.keyStore = keyStore;
		this.prices = new PriceFeed(this, tickMillis);
		SessionHandlers.register(handlers);
		PhysicalHandlers.register(handlers);
		FundsHandlers.register(handlers);
		LogHandlers.register(handlers);
		SettingsHandlers.register(handlers);
		AccountHandlers.register(handlers);
		TradingHandlers.register(handlers);
		ChartHandlers.register(handlers);
		BinaryOptionHandlers.register(handlers);
	}

	public StandInServer start() throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("key store " + keyStore, e);
		}
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
		model.counterPartyPort = port();	// counterparty connections come back to this listener (TradingHandlers)
		daemon("standin-accept", this::accept);
		prices.start();
		try {
			http.start();
		} catch (IOException e) {
			log("HTTP stand-in not started on port " + HttpStandIn.PORT + ": " + e);
		}
		return this;
	}

	public int port() {
		return server.getLocalPort();
	}

	public Model model() {
		return model;
	}

	/** The HTTP stand-in started with this server. */
	public HttpStandIn http() {
		return http;
	}

	/** Sets one instrument's prices now and pushes them as a tick (for tests). */
	public void pushTick(String instrumentCode, String bid, String ask) {
		prices.push(instrumentCode, bid, ask);
	}

	/** Closes every app connection, as a broken network between app and server would (for tests). */
	public void dropConnections() {
		for (Connection c : connections())
			c.close();
	}

	public void stop() {
		stopped = true;
		prices.stop();
		http.stop();
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
		}
		for (Connection c : connections())
			c.close();
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 4523,
				args.length > 1 ? args[1] : "target/standin/server.p12", args.length > 2 ? Long.parseLong(args[2]) : 2000);
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("READY port=" + s.port() + " http=" + HttpStandIn.PORT);
		Thread.currentThread().join();
	}

	static void log(String s) {
		System.out.println("[standin] " + s);
	}

	static String error(String status) {
		return "<error><Status>" + status + "</Status></error>";
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!stopped) {
			try {
				Connection c = new Connection((SSLSocket) server.accept());
				synchronized (connections) {
					connections.add(c);
				}
				daemon("standin-connection", c::run);
			} catch (IOException e) {
				if (!stopped)
					log("accept: " + e);
			}
		}
	}

	List<Connection> connections() {
		synchronized (connections) {
			return new ArrayList<>(connections);
		}
	}

	/** The connections whose app shows the account: logged in to it, its data sent. */
	List<Connection> showing(Model.Account a) {
		List<Connection> list = new ArrayList<>();
		for (Connection c : connections()) {
			Model.Session s = c.session;
			if (s != null && s.account == a && s.initSent && !s.loggedOut)
				list.add(c);
		}
		return list;
	}

	private void dispatch(Connection c, Request r) throws IOException {
		if (r.invokeId == null) {	// a Result without InvokeId would stop the app's reader
			log("request without InvokeId dropped: " + r.method);
			return;
		}
		String method = r.heartbeat ? HEARTBEAT : r.method;
		Handler h = handlers.get(method);
		String payload;
		try {
			Model.Session s = model.session(r.session);
			if (h == null) {
				log("unknown request " + method);
				payload = error("UnknownMethod");
			} else if (s == null && !OPEN.contains(method)) {
				log(method + ": invalid session");
				payload = error("SessionInvalid");
			} else {
				payload = h.handle(c, r, s);
			}
		} catch (Exception e) {
			log(method + " failed: " + e);
			payload = error("RuntimeError");
		}
		try {
			Thread.sleep(REPLY_DELAY_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		String attributes = "";
		if (payload.startsWith(" ")) {	// a handler may give the Result's own attributes first: " Name=\"value\">payload"
			attributes = payload.substring(0, payload.indexOf('>'));
			payload = payload.substring(payload.indexOf('>') + 1);
		}
		c.send(r.heartbeat ? 0x04 : 0, "<Result" + attributes + "><InvokeId>" + Xml.esc(r.invokeId) + "</InvokeId>" + payload + "</Result>");
	}

	/** One request frame: header flags, session and the Request document. */
	static final class Request {
		final boolean heartbeat;
		final String session;
		final String invokeId;
		final String method;
		final Element arguments;

		Request(int flags, String session, Element root) {
			this.session = session;
			this.invokeId = Xml.text(root, "InvokeId");
			this.method = Xml.text(root, "Method");
			this.arguments = Xml.child(root, "Arguments");
			this.heartbeat = (flags & 0x02) != 0 || method == null;
		}

		/** The text of the argument with that name, or null. */
		String arg(String name) {
			return Xml.text(arguments, name);
		}
	}

	/** One app connection: its reader thread, its frames and the session logged in on it. */
	final class Connection {
		private final SSLSocket socket;
		private final Object writeLock = new Object();
		volatile Model.Session session;
		volatile long streamAt;	// ticks go out from this time on; 0 = not yet

		Connection(SSLSocket socket) {
			this.socket = socket;
		}

		StandInServer server() {
			return StandInServer.this;
		}

		/** Ticks only after the session's GetInitData was answered (see StandInServer.dispatch). Under the model lock. */
		boolean wantsTicks() {
			Model.Session s = session;
			return s != null && !s.loggedOut && s.initSent && streamAt != 0 && System.currentTimeMillis() >= streamAt;
		}

		private void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[6];
				while (!stopped) {
					in.readFully(head);
					int length = (head[2] & 0xff) | (head[3] & 0xff) << 8 | (head[4] & 0xff) << 16 | (head[5] & 0xff) << 24;
					if (length < 0 || length >= PACK_SIZE)
						throw new IOException("frame length " + length);
					byte[] session = new byte[head[1] & 0xff];
					in.readFully(session);
					byte[] content = new byte[length];
					in.readFully(content);
					Element root;
					try {
						root = Xml.parse(content);
					} catch (Exception e) {
						log("unreadable frame: " + e);
						continue;
					}
					dispatch(this, new Request(head[0], new String(session, StandardCharsets.UTF_8), root));
				}
			} catch (IOException e) {
				// the app closed the connection, or stop() did
			} finally {
				close();
			}
		}

		/** Writes one frame: flags, session length 0, little-endian content length, content. */
		void send(int flags, String xml) throws IOException {
			byte[] body = xml.getBytes(StandardCharsets.UTF_8);
			byte[] frame = new byte[6 + body.length];
			frame[0] = (byte) flags;
			for (int i = 0; i < 4; i++)
				frame[2 + i] = (byte) (body.length >>> (8 * i));
			System.arraycopy(body, 0, frame, 6, body.length);
			synchronized (writeLock) {
				OutputStream out = socket.getOutputStream();
				out.write(frame);
				out.flush();
			}
		}

		/** A push the app did not ask for; a failed write ends the connection. */
		void push(String xml) {
			try {
				send(0, xml);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			synchronized (connections) {
				connections.remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
