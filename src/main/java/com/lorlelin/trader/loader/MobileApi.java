/*
 * Gives the shared trader code this app's own logo, loader drawables and name through the IMobile
 * hooks; App passes an instance into the Trader constructor.
 */
package com.lorlelin.trader.loader;

import android.content.Context;

import com.zenviro.trader.IMobile;

public class MobileApi extends IMobile
{

	@Override
	public int getLogoDrawableId() 
	{
		return R.drawable.ic_launcher;
	}

	@Override
	public int getLoaderDrawableId() 
	{
		return R.drawable.ic_loader;
	}
	
	@Override
	public String getAppName(Context mContext)
	{
		return mContext.getString(R.string.app_name);
	}
	
	@Override
	public int getLoaderLogoId()
	{
		return R.drawable.ic_loaderlogo;
	}
	
}
