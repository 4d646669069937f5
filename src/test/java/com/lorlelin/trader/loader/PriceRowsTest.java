/*
 * Signs in as the "classic" user and taps the price panel of a quote row. For HSI, whose pushed
 * bid and ask are equal, the panel opens a dialog of recent prices that gains a row on a new tick.
 * For EURUSD it opens the order screen, where a limit price is set and placed, and the server's
 * model of the "classic" account must then hold that one order.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AdapterView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Price rows for a single-price instrument (the default screen style's quote price panel). */
@RunWith(RobolectricTestRunner.class)
public class PriceRowsTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.signIn("classic", "classic");
		host.waitForActivity(TabTraderPhoneActivity.class, 30000);
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void thePricePanelOfASinglePriceQuoteShowsItsRecentPrices() {
		tapPricePanel("HSI");
		// The dialog is matched by its quotation-history title, so some other dialog does not
		// satisfy the wait.
		host.waitFor("the price rows", 10000, () -> host.dialog() != null
				&& Host.texts(host.front()).contains(host.current().getString(R.string.InstrumentWindow_QuotationHistory)));
		// A new tick must add its price as a row while the dialog is open.
		host.server.pushTick("HSI", "18345", "18345");
		host.waitFor("the new price row", 10000, () -> Host.texts(host.front()).contains("18345"));
	}

	@Test
	public void thePricePanelOfATwoPriceQuoteOpensTheOrderScreenWhereALimitPriceIsPicked() {
		tapPricePanel("EURUSD");
		NewOrderActivity order = host.waitForActivity(NewOrderActivity.class, 10000);
		TradingSteps user = new TradingSteps(host);
		host.click(R.id.button_order_ls);
		user.set(R.id.button_order_priceSet1, "1.07000");
		user.submitAndConfirm();
		user.waitForResult(order, R.string.place_OrderPhase0);
		// The model must hold only this order, placed at the picked price.
		assertEquals("[EURUSD open buy 1.00 better at 1.07000 Placed]", host.server.model().orders("classic").toString());
	}

	/** Taps the price panel of the instrument's quote row. */
	private void tapPricePanel(String instrument) {
		// EURUSD showing means the quote list has loaded, whichever instrument is then tapped.
		host.waitFor("the quotes", 10000, () -> Host.texts(host.current()).contains("EURUSD"));
		View row = host.scrollTo(instrument);
		// Climbs from the matched text's view to the row that sits directly in the list, so the
		// panel is looked up inside that row only.
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		row.findViewById(R.id.layout_pricepanel).performClick();
		host.step();
	}
}
