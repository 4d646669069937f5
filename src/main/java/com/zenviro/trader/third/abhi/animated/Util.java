/*
 * Converts a dp count to pixels with the given resources' display metrics, dropping any fractional
 * pixel.
 */
package com.zenviro.trader.third.abhi.animated;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {

  public static int dpToPx(Resources res, int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
  }
}
