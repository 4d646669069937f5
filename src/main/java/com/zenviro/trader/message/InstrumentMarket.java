/*
 * Keeps the market choices used to filter instruments by counterparty. Index 0 holds a fixed ALL
 * entry, followed by one entry for each counterparty of the current account. update rebuilds the
 * list from the account, and onChange records the chosen index. getSelectCounterParty and
 * isSelected turn that index back into the account's CounterParty. CounterParty is an XML-parsed
 * message carrying a counterparty's host, port and agreement link, and _Def is a shared default
 * instance.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class InstrumentMarket
{
	public static InstrumentMarket _Def = new InstrumentMarket();
	/**
	 * Position 0 is always ALL, because both the constructor and update add it first; selectIndex
	 * indexes into this list.
	 */
	private final ArrayList<MarketItems> mMarketItems = new ArrayList<InstrumentMarket.MarketItems>();
	public InstrumentMarket()
	{
		mMarketItems.clear();
		mMarketItems.add(MarketItems.ALL);
	}
	public void update()
	{
		// Rebuilds the list from the current account. The selected counterparty is kept by Id, or ALL if it is gone.
		final int selectedId = mMarketItems.get(selectIndex).Id;
		mMarketItems.clear();
		mMarketItems.add(MarketItems.ALL);
		final Account ac = TraderApplication.getTrader().getAccount();
		int index = 0;
		for(CounterParty cp : ac.getCounterParties())
		{
			// Numbering starts at 1 because position 0 holds ALL.
			index ++;
			mMarketItems.add(new MarketItems(index, cp.getName(), cp.Id));
		}
		selectIndex = 0;
		for (int i = 0; i < mMarketItems.size(); i++)
		{
			if (mMarketItems.get(i).Id == selectedId)
			{
				selectIndex = i;
				break;
			}
		}
	}
	private int selectIndex = 0;
	/**
	 * Out-of-range values are logged and the previous selection is kept.
	 */
	public void onChange(int which)
	{
		if(which >= 0 && which < mMarketItems.size())
		{
			this.selectIndex = which;
		}
		else
		{
			Log.e("InstrumentMarket", "onChange( which " + which + " Error");
		}
	}
	public CounterParty getSelectCounterParty()
	{
		final Account ac = TraderApplication.getTrader().getAccount();
		// Maps the selected entry's Id back to the account's counterparty; the ALL entry carries
		// Id -1.
		return ac.getCounterParty(mMarketItems.get(selectIndex).Id);
	}
	public String[] getSelectCounterPartyNames()
	{
		final String[] ret = new String[mMarketItems.size()];
		for (int index = 0; index < mMarketItems.size(); index++)
		{
			ret[index] = mMarketItems.get(index).ItemName;
		}
		return ret;
	}

	public boolean isSelected(Instrument instrument)
	{
		// Index 0 is ALL, so every instrument matches without a counterparty lookup.
		if(selectIndex == 0)
		{
			return true;
		}
		return getSelectCounterParty().Id == instrument.getCounterPartyId();
	}
	
	public static class CounterParty extends BCmpMessage
	{
		public int Id;
		public String Name;
		public String IP;
		public int Port;
		private String AgreementUrl;

		public CounterParty()
		{
		}

		public CounterParty(int id, String name, String ip, int port, String agreementUrl, int type)
		{
			Id = id;
			Name = name;
			IP = ip;
			Port = port;
			AgreementUrl = agreementUrl;
		}

		/**
		 * Builds a language-specific agreement link. A URL ending in .htm, checked
		 * case-insensitively, gets the language enum name inserted before the extension, so
		 * terms.htm becomes termsCHS.htm. Any other value is treated as a folder, so docs becomes
		 * docs/liencechs.htm. A null or empty AgreementUrl yields "".
		 */
		public String getAgreementUrl()
		{
			String ret = "";
			if (!MyStringHelper.isNullOrEmpty(this.AgreementUrl))
			{

				final TraderEnums.LanguageType languageType = TraderFunc.getLanguageType(null);

				if (this.AgreementUrl.toLowerCase().endsWith(".htm"))
				{
					ret = this.AgreementUrl.substring(0, this.AgreementUrl.length() - 4) + languageType.name() + ".htm";
				}
				else
				{
					final String file = String.format("lience%1$s.htm", languageType.name().toLowerCase());
					ret = String.format("%1$s/%2$s", this.AgreementUrl, file);
				}
			}
			return ret;
		}

		@Override
		public boolean setValue(Node item)
		{
			boolean ret = true;
			final String nodeName = item.getNodeName();
			if (nodeName.equals("Id"))
			{
				this.Id = MyDom.parseInteger(item);
			}
			else if (nodeName.equals("Name"))
			{
				this.Name = MyDom.getString(item);
			}

			else if (nodeName.equals("IP"))
			{
				this.IP = MyDom.getString(item);
			}
			else if (nodeName.equals("Port"))
			{
				this.Port = MyDom.parseInteger(item);
			}
			else if (nodeName.equals("AgreementUrl"))
			{
				this.AgreementUrl = MyDom.getString(item);
			}
			else
			{
				ret = false;
			}
			return ret;
		}

		public int getId()
		{
			return Id;
		}

		public void setId(int value)
		{
			Id = value;
		}

		public String getName()
		{
			return Name;
		}

		public void setName(String value)
		{
			Name = value;
		}

		@Override
		public CounterParty getNewInstance()
		{
			return new CounterParty();
		}

		@Override
		public int compareTo(BCmpMessage another)
		{
			final CounterParty other = (CounterParty) another;
			// Orders counterparties by ascending Id.
			return Id - other.Id;
		}

		public void setTypeEnable()
		{
			final Account acc = getAccount();
			acc.setCounterPartyTypeEnable(this);
		}

		public boolean isTypeEnable()
		{
			final Account acc = getAccount();
			final int mark = acc.getCounterPartiesMask();
			// Id is used as a bit flag against the account mask. Id 4 with mask 6 gives 4 & 6 = 4,
			// which is above 0, so the type is enabled.
			return((Id & mark) > 0);
		}

		public String GetKey()
		{
			// Key is the host and the port joined by a colon.
			return getIP() + ":" + getPort();
		}

		public String getIP()
		{
			if (TraderSetting.IS_DEBUG())
			{
			}
			return this.IP;
		}

		public int getPort()
		{
			if (TraderSetting.IS_DEBUG())
			{
			}
			return this.Port;
		}
	}
	public static class MarketItems
	{
		/**
		 * ALL uses Id -1 so it matches no counterparty Id, and its label comes from a string
		 * resource.
		 */
		public final static MarketItems ALL = new MarketItems(0, TraderFunc.getResString(R.string._queryOrderDiv__queryAll),  -1);
		public int Index;
		public String ItemName;
		public int Id;
		public MarketItems(int index, final String name, int id)
		{
			this.Index = index;
			this.ItemName = name;
			this.Id = id;
		}
	}
}
