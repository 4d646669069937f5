// Stand-in for the trade server's price source: quotes that move on a timer, pushed as ticks.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Moves the model's quotes and pushes them to the logged-in connections as plain XML <Commands>.
 */
final class PriceFeed {
	private final StandInServer server;
	private final long tickMillis;
	private final Object sendLock = new Object();
	private ScheduledExecutorService timer;

	PriceFeed(StandInServer server, long tickMillis) {
		this.server = server;
		this.tickMillis = tickMillis;
	}

	void start() {
		if (tickMillis <= 0)
			return;
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "standin-prices");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(this::tick, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
	}

	void stop() {
		if (timer != null)
			timer.shutdownNow();
	}

	/** Every instrument takes a random step. */
	private void tick() {
		Model m = server.model();
		send(() -> {
			for (Model.Instrument i : m.instruments)
				m.move(i);
			return m.instruments;
		});
	}

	void push(String code, String bid, String ask) {
		Model m = server.model();
		Model.Instrument i = m.instrument(code);
		if (i == null)
			throw new IllegalArgumentException("no instrument " + code);
		send(() -> {
			m.setPrice(i, new BigDecimal(bid), new BigDecimal(ask));
			return List.of(i);
		});
	}

	/**
	 * Changes prices under the model's lock and pushes them to the connections that take ticks;
	 * ticks leave in the order the prices changed, without the model locked while writing.
	 */
	private void send(Supplier<List<Model.Instrument>> change) {
		Model m = server.model();
		synchronized (sendLock) {
			String xml;
			List<Model.Instrument> changed;
			List<StandInServer.Connection> to = new ArrayList<>();
			synchronized (m) {
				changed = change.get();
				xml = AccountXml.commands(changed);
				for (StandInServer.Connection c : server.connections())
					if (c.wantsTicks())
						to.add(c);
			}
			for (StandInServer.Connection c : to)
				c.push(xml);
			TradingHandlers.afterPrices(server, changed);
		}
	}
}
