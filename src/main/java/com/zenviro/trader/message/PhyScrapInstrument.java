/*
 * Read-only holder for an instrument's id, description, unit and decimal count, exposed only
 * through getters.
 */
package com.zenviro.trader.message;

import java.util.UUID;

public class PhyScrapInstrument extends BMessage {

	private UUID _id;
	private String _description;
	private String _unit;
	private int _decimals;

	public UUID get_Id() {
		return _id;
	}

	public String get_Description() {
		return _description;
	}

	public String get_Unit() {
		return _unit;
	}

	public int get_Decimals() {
		return _decimals;
	}
}
