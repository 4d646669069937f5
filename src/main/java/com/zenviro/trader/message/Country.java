/*
 * Holds a country with its provinces and banks, filled from XML one child node at a time through
 * setValue. Province and Bank entries arrive wrapped in Add elements, and each entry is filled by
 * passing its own children to that entry's setValue. addBank and addProvince merge later updates
 * by id, and get_IsReady reports whether the country counts as loaded. The shared Others
 * placeholder uses id "-1" and is built as ready.
 */
package com.zenviro.trader.message;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Country extends BMessage {
	/**
	 * Shared placeholder for an unknown country; get_IsReady compares ids against it, and
	 * getOtherInstance builds a separate copy so adding a bank never changes this one.
	 */
	public static final Country Others = new Country("-1", "Other", true);

	public String Id;

	public String Name;

	public ArrayList<Province> Provinces = new ArrayList<Province>();

	public ArrayList<Bank> Banks = new ArrayList<Bank>();

	private boolean isReady = false;

	public Country() {
		this.Id = "-1";
		this.Name = "Other";
	}

	public Country(String id, String name, boolean isReady) {
		Id = id;
		Name = name;
		this.isReady = isReady;
	}

	public static Country getOtherInstance() {
		Country Others = new Country("-1", "Other", true);
		Others.Banks.add(Bank.Others);
		return Others;
	}

	@Override
	public boolean setValue(Node item) {
		// Returns true for every node name, including names it ignores.
		boolean ret = true;

		String nodeName = item.getNodeName();
		if (nodeName.equals("Id")) {
			this.Id = MyDom.getString(item);
		} else if (nodeName.equals("Name")) {
			this.Name = MyDom.getString(item);
		} else if (nodeName.equals("Provinces")) {
			this.setProvinceLisByXmlNode(item, "Province");
		} else if (nodeName.equals("Banks")) {
			this.setProvinceLisByXmlNode(item, "Bank");
		}

		return ret;
	}

	/**
	 * Only children of Add elements are read; the list each entry joins is picked by the entry's
	 * own element name, and entries are appended without merging by id.
	 */
	public void setProvinceLisByXmlNode(Node item, String name) {
		NodeList properties = item.getChildNodes();
		for (int i = 0; i < properties.getLength(); i++) {
			Node item2 = properties.item(i);
			String nodeName = item2.getNodeName();
			if (nodeName.equals("Add")) {
				NodeList properties2 = item2.getChildNodes();
				for (int pos = 0; pos < properties2.getLength(); pos++) {
					Node item3 = properties2.item(pos);
					String nodeName3 = item3.getNodeName();
					if (nodeName3.equals("Province") ) {
						Province province = new Province();
						fillFromNode(province, item3);
						this.Provinces.add(province);
					} else if (nodeName3.equals("Bank")) {
						Bank bank=new Bank();
						fillFromNode(bank, item3);
						this.Banks.add(bank);
					}
				}
			}
		}
	}

	/**
	 * Each child element of the node sets one property on msg.
	 */
	private static void fillFromNode(BMessage msg, Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			msg.setValue(children.item(i));
		}
	}

	public String get_Id() {
		return this.Id;
	}

	public void set_IsReady(boolean isReady) {
		this.isReady = isReady;
	}

	/**
	 * Ready when flagged, when this is the "-1" Other country, or once a province exists; for
	 * example a parsed country "7" with no provinces stays not ready until set_IsReady(true).
	 */
	public boolean get_IsReady() {
		return isReady || this.Id.equals(Country.Others.get_Id())
				|| this.Provinces.size() > 0;
	}

	public String get_Name() {
		return this.Name;
	}

	public ArrayList<Province> get_Provinces() {
		return this.Provinces;
	}

	/*
	 * get the banks collection
	 */
	public ArrayList<Bank> get_Banks() {

		return this.Banks;
	}

	public String[] getBankNames() {
		String[] ret = new String[this.Banks.size()];
		for (int i = 0; i < this.Banks.size(); i++) {
			ret[i] = this.Banks.get(i).Name;
		}
		return ret;
	}

	public String[] getProvinceNames() {
		String[] ret = new String[this.Provinces.size()];
		for (int i = 0; i < this.Provinces.size(); i++) {
			ret[i] = this.Provinces.get(i).Name;
		}
		return ret;
	}

	/**
	 * Linear search that returns the first position whose id matches, or -1 when absent or the
	 * list is empty.
	 */
	public int getBankIndex(UUID bankId) {
		int ret = -1;
		for (int i = 0; i < this.Banks.size(); i++) {
			if (this.Banks.get(i).get_Id().equals(bankId)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * An existing bank with the same id is replaced in place, keeping its position, so repeated
	 * updates never duplicate it.
	 */
	public void addBank(Bank bank) {
		int index = getBankIndex(bank.get_Id());
		if (index >= 0) {
			this.Banks.set(index, bank);
		} else {
			this.Banks.add(bank);
		}
	}

	public void addProvince(Province province) {
		for (int i = 0; i < this.Provinces.size(); i++) {
			if (this.Provinces.get(i).get_Id().equals(province.get_Id())) {
				this.Provinces.set(i, province);
				return;
			}
		}
		this.Provinces.add(province);
	}
	
	/**
	 * Orders countries by numeric id, e.g. "-1" before "5" since -1 - 5 = -6; a non-numeric Id
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static Comparator<Country> getComparatorInstance() {
		Comparator<Country> ret = new Comparator<Country>() {
			@Override
			public int compare(Country lhs, Country rhs) {
				int lhsId = Integer.parseInt(lhs.Id);
				int rhsId = Integer.parseInt(rhs.Id); 
				return lhsId - rhsId;
			}
		};

		return ret;
	}
}
