/*
 * Holds bank reference data parsed from XML: countries, provinces, cities and banks keyed by id
 * string, plus bank accounts keyed by UUID. setValue reads the AccountCountries and AccountBanks
 * nodes and files each child of their Add elements into the map matching its element name. Init
 * runs UpdateAccountBanks only once isInit is set, by an earlier Init or an AccountCountries node;
 * that step renames the Others country from a string resource, puts the Others bank first in each
 * country and links banks and provinces to countries and cities to provinces.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.Bank;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.City;
import com.zenviro.trader.message.Country;
import com.zenviro.trader.message.Province;
import com.zenviro.trader.util.TraderFunc;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountBanks extends BMessage {

	public HashMap<String, Country> Countries = new HashMap<String, Country>();
	public HashMap<String, Province> Provinces = new HashMap<String, Province>();
	public HashMap<String, City> Cities = new HashMap<String, City>();
	public HashMap<String, Bank> Banks = new HashMap<String, Bank>();

	public HashMap<UUID, BankAccount> BankAccounts = new HashMap<UUID, BankAccount>();

	/**
	 * Set by the first Init call or by an AccountCountries node; gates UpdateAccountBanks and
	 * isReferenceDataReady.
	 */
	private boolean isInit = false;

	private String requestCountryId = "";

	/**
	 * Seeded with the Others country.
	 */
	public AccountBanks() {
		Country Others = Country.getOtherInstance();
		Countries.put(Others.Id, Others);
	}

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}

	@Override
	public boolean setValue(Node item) {

		boolean ret = true;
		String nodeName = item.getNodeName();
		// Only the Countries children of AccountCountries are read, while every child of
		// AccountBanks is; the method always returns true.
		if (nodeName.equals("AccountCountries")) {
			NodeList properties = item.getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node child = properties.item(i);
				if (child.getNodeName().equals("Countries")) {
					setProvinceLisByXmlNode(child, "Countries");
				}
			}
			if (!isInit)
			{
				isInit = true;
			}
		}
		else if (nodeName.equals("AccountBanks")) {
			NodeList properties = item.getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node child = properties.item(i);
				setProvinceLisByXmlNode(child, "AccountBanks");
			}
		}
		return ret;
	}

	/**
	 * An entry whose id is already present replaces the earlier one.
	 */
	private void setProvinceLisByXmlNode(Node item, String name) {
		NodeList properties = item.getChildNodes();
		for (int i = 0; i < properties.getLength(); i++) {
			Node child = properties.item(i);
			if (child.getNodeName().equals("Add")) {
				NodeList addProperties = child.getChildNodes();
				for (int j = 0; j < addProperties.getLength(); j++) {
					Node addItem = addProperties.item(j);
					String addItemName = addItem.getNodeName();
					if (addItemName.equals("Country")) {
						Country c = new Country();
						c.parserXml(addItem);
						Countries.put(c.Id, c);
					}
					else if (addItemName.equals("Province")) {
						Province c = new Province();
						c.parserXml(addItem);
						Provinces.put(c.Id, c);
					}
					else if (addItemName.equals("City")) {
						City c = new City();
						c.parserXml(addItem);
						Cities.put(c.Id, c);
					}
					else if (addItemName.equals("Bank")) {
						Bank c = new Bank();
						c.parserXml(addItem);
						// Banks are keyed by the string form of their id.
						Banks.put(c.get_Id().toString(), c);
					}
					else if (addItemName.equals("BankAccount")) {
						BankAccount c = new BankAccount();
						c.parserXml(addItem);
						BankAccounts.put(c.Id, c);
					}
				}
			}
		}
	}


	public void Init() {
		if (isInit) {
			UpdateAccountBanks();
		}
		else {
			isInit = true;
		}
	}

	public void UpdateAccountBanks() {
		try {
			Country other = Countries.get(Country.Others.Id);
			if (other != null) {
				other.Name = TraderFunc.getResString(R.string.Others);

				Country.Others.Name = other.Name;
			}

			for (Country country : Countries.values()) {

				Bank.Others.Name = Country.Others.Name;

				// Sorting comes before the Others insertion, so Others stays at index 0.
				Collections.sort(country.Banks, Bank.getComparator());

				// every country lists the "Others" bank first unless it already has it
				if (country.Banks.size() > 0 && country.getBankIndex(Bank.Others.get_Id()) >= 0) {
					continue;
				}
				country.Banks.add(0, Bank.Others);
			}

			// Linking needs at least two countries, so with only one entry, such as the seeded
			// Others, nothing is linked.
			if (Countries.size() > 1) {
				for (Bank b : Banks.values()) {
					// A parent id missing from its map makes get return null; the resulting
					// exception is logged below and the remaining links are skipped.
					Countries.get(b.CountryId).addBank(b);
				}

				for (Province p : Provinces.values()) {
					Countries.get(p.CountryId).addProvince(p);
				}

				for (City c : Cities.values()) {
					Provinces.get(c.ProvinceId).addCity(c);
				}
			}
		} catch (Exception e) {
			Log.e("", "", e);
		}

	}

	public String[] getCountryIds() {
		// Sized one less than Countries when the Others entry is present, because it is skipped.
		// For example, 5 entries give 4 ids.
		String[] ret = new String[Countries.size() - (Countries.containsKey(Country.Others.Id) ? 1 : 0)];
		int index = 0;
		// Ids come out in HashMap order, which is unspecified.
		for (Country country : Countries.values()) {

			if (!country.Id.equals(Country.Others.Id)) {
				ret[index++] = country.Id;
			}
		}
		return ret;
	}

	public boolean isInit() {
		return isInit;
	}

	public boolean isBankAccountReady() {
		BankAccounts.clear();

		return false;
	}

	public boolean isReferenceDataReady() {
		// Needs isInit and a ready flag from every country; with no countries the result is isInit
		// alone.
		boolean ret = isInit;

		for (Country country : Countries.values()) {
			if (!country.get_IsReady()) {
				ret = false;
				break;
			}
		}
		Log.d("MY_DEBUG", "isReferenceDataReady() = " + (ret ? "true" : "false"));
		return ret;
	}

	/**
	 * Drops only bank accounts; reference data and isInit are kept.
	 */
	public void clearForIPS() {
		BankAccounts.clear();
	}

	/**
	 * Also removes the seeded Others country, and resetting isInit means the next Init call only
	 * sets the flag.
	 */
	public void clear() {
		Countries.clear();
		Provinces.clear();
		Cities.clear();
		Banks.clear();
		BankAccounts.clear();
		isInit = false;
	}

	public void setRequestCountryId(String countryId) {
		requestCountryId = countryId;
	}

	public String getRequestCountryId() {
		return requestCountryId;
	}

}
