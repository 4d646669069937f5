/*
 * Callbacks for chart data being loaded, updated, or its indicator changing.
 */
package com.zenviro.trader.data;

public interface ChartDataEventListener {
	public void onChartDataGoten();
	public void onChartDataupdate();
	public void onIndicatorChanged();
}
