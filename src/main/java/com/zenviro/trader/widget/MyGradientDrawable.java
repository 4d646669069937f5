/*
 * GradientDrawable subclass that adds no fields or methods of its own.
 */
package com.zenviro.trader.widget;

import android.graphics.drawable.GradientDrawable;

public class MyGradientDrawable extends GradientDrawable{
}
