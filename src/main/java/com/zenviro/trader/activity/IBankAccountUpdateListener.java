/*
 * Callback interface with one no-argument method, onBankAccountUpdate.
 */
package com.zenviro.trader.activity;

public interface IBankAccountUpdateListener {
	public void onBankAccountUpdate();
}
