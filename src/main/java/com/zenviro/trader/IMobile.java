/*
 * Supplies the loader and logo drawable ids and the app name. getLoaderLogoId returns -1, which
 * MainActivity treats as no separate loader logo.
 */
package com.zenviro.trader;

import android.content.Context;

public class IMobile {
	public int getLogoDrawableId(){
		return R.drawable.logo;
	}
	
	public int getLoaderDrawableId(){
		return R.drawable.welcome_nologo;
	}
	public String getAppName(Context mContext){
		return mContext.getString(R.string.title_activity_main);
	}
	
	public int getLoaderLogoId(){
		return -1;
	}
}
