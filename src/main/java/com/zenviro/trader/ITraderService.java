/*
 * Contract for a service that exposes its Handler and accepts the Activity it binds to.
 */
package com.zenviro.trader;

import android.app.Activity;
import android.os.Handler;

public interface ITraderService {
	Handler getHandler();
	void setBindActivity(Activity activity);
}
