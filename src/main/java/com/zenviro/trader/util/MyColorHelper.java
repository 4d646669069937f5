package com.zenviro.trader.util;

import android.graphics.Color;

public class MyColorHelper {

	/**
	 * The grey of the same brightness at half the alpha, for disabled text. Faded as well as
	 * greyed, so a white or black text colour still changes visibly.
	 */
	public static int getGreyColor(int color) {
		int grey = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100;
		return Color.argb(Color.alpha(color) / 2, grey, grey, grey);
	}
}
