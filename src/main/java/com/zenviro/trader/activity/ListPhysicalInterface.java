/*
 * Declares a contract with one method, prepareView, which takes no arguments.
 */
package com.zenviro.trader.activity;

public interface ListPhysicalInterface {

	
	  public void prepareView();
}
