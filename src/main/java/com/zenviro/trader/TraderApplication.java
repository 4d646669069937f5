/*
 * Static holder for the process-wide Trader. setTrader must run before getTrader, which ends the
 * process with status -1 if no Trader is set.
 */
package com.zenviro.trader;

import android.util.Log;

public class TraderApplication{
	private static Trader _TradingConsole = null;	
	
	public static Trader getTrader(){
		if(_TradingConsole == null)
		{
			Log.e("TraderApplication", "_TradingConsole == null, exit(-1)");
			System.exit(-1);
		}
		return _TradingConsole;
	}
	
	public static void setTrader(Trader trader){
		_TradingConsole = trader;
	}
}
