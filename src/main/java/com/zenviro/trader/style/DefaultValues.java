/*
 * Colour values for the UI, given as ARGB ints. The static fields are shared defaults that are not
 * final, so any code can reassign them and every reader then sees the new value. The instance
 * fields are final and are reached through an object from getDefaultValues, which builds a new one
 * on each call. InitStaticValues has an empty body, so calling it leaves the static values
 * unchanged.
 */
package com.zenviro.trader.style;

import android.graphics.Color;

public class DefaultValues {
	/**
	 * Static and not final: assigning to it changes the colour for every later reader in the
	 * process.
	 */
	public static int COLOR_SELL = 0xFFFF0000;// sell
	public static int COLOR_BUY = 0xFF15A0F5;// buy

	public static int COLOR_UP = 0xFF15A0F5;// up
	public static int COLOR_DOWN = 0xFFFF0000;// down

	public static int COLOR_NEGATIVE = 0xFFFF0000;// 负值, 用于P/L等
	public static int COLOR_POSITIVE = 0xFF0000FF;// 正值, 用于P/L等
	public static int COLOR_MAGENTA = 0xFFFF00FF;// 紫色, 用于P/L等
	/**
	 * Color.rgb builds a fully opaque colour from the three channels.
	 */
	public static int COLOR_DISABLE = Color.rgb(156, 156, 156);// 灰色
	
	/**
	 * Phase colours for commodity rows; Canceled and Executed share one value.
	 */
	public static int COLOR_PHASE = 0xFF00DD50;// 商品行委托单状态。绿色
	public static int COLOR_PHASE_Placed = 0xFF15A0F5;// 商品行委托单状态。蓝色
	public static int COLOR_PHASE_Canceled = 0xFFFF0000;// 商品行委托单状态。红色
	public static int COLOR_PHASE_Executed = 0xFFFF0000;// 商品行委托单状态。红色
	public static int COLOR_PHASE_Done = 0xFFFF00FF;// 商品行委托单状态。紫色
	
	/**
	 * The empty-phase default and Waiting share one value, as do Executed and Win.
	 */
	public static int COLOR_BO_NonePhase = 0xFFFFFFFF;//委托单状态。默认(空)
	public static int COLOR_BOPHASE_Waiting = 0xFFFFFFFF;// 二元行委托单状态。白色，委托中
	public static int COLOR_BOPHASE_Executed = 0xFF15A0F5;// 二元行委托单状态。蓝色，成交
	public static int COLOR_BOPHASE_Win = 0xFF15A0F5;// 二元行委托单状态。蓝色，盈利
	public static int COLOR_BOPHASE_Other = 0xFFFF0000;// 二元行委托单状态。红色，放弃、取消、平仓、已失效

	/**
	 * Final per instance, so these cannot change after construction; read them from an instance
	 * returned by getDefaultValues.
	 */
	public final int normal_text = 0xFFFEEFB4;
	public final int dark_text = 0xFF654625;
	public final int btn_text = 0xFF654625;
	public final int checkbox_text = 0xFF000000;
	public final int list_div = 0xFFFEEFB4;	

	public final int seg_statement = 0xFFB9A060;
	public final int bg_statement_select = 0xFFD1C2A4;
	public final int bg_btn_place = 0xFFFEEFB4;
	public final int bg_btn = 0x0FFFEEFB; 

	public final int btn_highlight_text = 0xFFFFFFFF;

	/**
	 * Selected and unselected colours for the buy and sell segments on the placing screen.
	 */
	public final int seg_placing_select_sell = 0xFFFF0000;// #ff0000, red
	public final int seg_placing_select_buy = 0xFF00C900; // #00c900, green
	public final int seg_placing_unselect_buysell = 0xFFDDDDDD;

	/**
	 * Tab bar colours for the selected and unselected segments, the background and the stroke.
	 */
	public final int seg_tabbar_select = 0xFFFFFFFF; // #ffffff, white
	public final int seg_tabbar_unselect = 0xFFCCCCCC; // #cccccc

	public final int bg_tabbar = 0xFFFFFFFF;
	public final int bg_tabbar_stroke = 0xFFCCCCCC;

	public final int quote_buySell_Normal_text = 0xFF63615E;
	public final int quote_buySell_UpDown_text = 0xFFFFFFFF;
	
    public final int quote_title2_text = 0xFF73736D;

	/**
	 * Text colours for the order-type and buy/sell selectors, selected and unselected.
	 */
	public final int place_OrderType_SelectedTextColor = 0xFF000000;
	public final int place_OrderType_UnSelectTextColor = 0xFF4C4C4C;
	public final int place_BuySell_SelectedTextColor = 0xFFFFFFFF;
	public final int place_BuySell_UnSelectTextColor = 0xFF000000;
	public final int place_title_sellTextColor = 0xFFFF0000;//#FFFF0000 红
	public final int place_title_buyTextColor = 0xFF00D743;//#FF00D743 绿
	public final int place_title_priceTextColor = 0xFF5B565A;//#FF5B565A price

	/**
	 * Quote price text colours for upward and downward moves.
	 */
	public final int quote_price_up_text = 0xFFFFF000;
	public final int quote_price_down_text = 0xFF0054E8;

	public final int quote_SellBtn_Bg = 0xFFFF5959;//#ff5959 （卖出）
	public final int quote_BuyBtn_Bg = 0xFF00D743;//#00d743 （买入）
	
	/**
	 * The up and equal row colours are separate fields, so changing one does not affect the
	 * others.
	 */
	public final int pricerow_up = 0xFFFF5959; //报价右侧价格行，涨
	public final int pricerow_down = 0xFF00D743;//报价右侧价格行，跌
    public final int pricerow_equal = 0xFFFFFFFF; //报价右侧价格行，不涨不跌 
	
	public static DefaultValues getDefaultValues(){
		// A new instance on each call, so callers never share or alter one another's object.
		DefaultValues values = new DefaultValues();
		return values;
	}
	
	/**
	 * Empty body: calling it resets nothing and leaves the current static values as they are.
	 */
	public static void InitStaticValues() {
	}
}
