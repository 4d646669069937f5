package com.zenviro.trader.message;

import java.util.Comparator;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * A bank of a country's reference data, filled from BankID, BankName and CountryID (names matched
 * ignoring case).
 */
public class Bank extends BMessage {
	/**
	 * The "other bank" entry for banks the user types in. Its empty Id is what the server receives
	 * as bankId for them; its Name is replaced by the localised text.
	 */
	public static final Bank Others = new Bank(new UUID(0L, 0L), "Other");

	public UUID Id = new UUID(0L, 0L);
	public String Name = "";
	public String CountryId;

	public Bank() {
	}

	private Bank(UUID id, String name) {
		this.Id = id;
		this.Name = name;
	}

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equalsIgnoreCase("BankID")) {
			this.Id = MyDom.parseUUID(item);
		} else if (nodeName.equalsIgnoreCase("BankName")) {
			this.Name = MyDom.getString(item);
		} else if (nodeName.equalsIgnoreCase("CountryID")) {
			this.CountryId = MyDom.getString(item);
		}
		return ret;
	}

	public UUID get_Id() {
		return this.Id;
	}

	/**
	 * Orders by Name.
	 */
	public static Comparator<Bank> getComparator() {
		return new Comparator<Bank>() {
			@Override
			public int compare(Bank lhs, Bank rhs) {
				return lhs.Name.compareTo(rhs.Name);
			}
		};
	}
}
