/*
 * Empty interface declaring no methods, so implementing it adds nothing.
 */
package com.zenviro.trader.activity;

public interface IMyBroadcastReceiverRegister {

}
