/*
 * Renders a buy or sell price button: a label, a price split across two text views, and an up/down
 * arrow image. The layout is inflated in the constructor, and the child views are looked up by id.
 * The two static helpers fill any set of matching views. setPriceInfo reads the side's price,
 * colours and trend flag from a Quotation. setQuoteText takes a ready price string, colour and
 * flag. Both split the price the same way, so its last digits can be styled on their own.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.style.DrawableHelper;
import com.zenviro.trader.style.MyTheme;

public class MyBuySellPriceButton extends LinearLayout {

	/**
	 * Label showing the buy or sell string resource.
	 */
	private TextView textBuySell;
	private TextView textPrice;
	
	public TextView getPriceView() {
		return textPrice;
	}

	
	/**
	 * Holds the tail of the split price; textPrice holds the head.
	 */
	private TextView textPrice2;
	private ImageView imgUpdown;

	public MyBuySellPriceButton(Context context) {
		this(context, null);
	}

	public MyBuySellPriceButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		// Inflates with attachToRoot true, so the layout's children become children of this
		// LinearLayout and the findViewById calls below can resolve them.
		LayoutInflater.from(context).inflate(R.layout.my_buysellpricebutton, this, true);

		textBuySell = (TextView) findViewById(R.id.text1); 
		textPrice = (TextView) findViewById(R.id.text2);
		textPrice2= (TextView) findViewById(R.id.text3);

		imgUpdown = (ImageView) findViewById(R.id.updown_img);

		setClickable(true);
		setFocusable(true);

	}

	public ImageView getImgUpdown() {
		return imgUpdown;
	}

	public void setImgResource(int resourceID) {
		this.imgUpdown.setImageResource(resourceID);
	}

	/**
	 * setText, setTextColor and setTextSize only touch the head view; the tail view is left
	 * unchanged.
	 */
	public void setText(String text) {
		textPrice.setText(text);
	}

	public void setTextColor(int color) {
		textPrice.setTextColor(color);
	}

	public void setTextSize(float size) {
		textPrice.setTextSize(size);
	}

	public TextView getBuySellView() {
		return textBuySell;
	}
	
	public TextView getPriceView2() {
		return textPrice2;
	}

	/**
	 * The views are parameters rather than fields, so this can fill any layout with the same four
	 * views. Any exception or error is printed and swallowed, which can leave the views partly
	 * updated.
	 */
	public static void setPriceInfo(Context context,TextView textBuySell, TextView textPriceNormal,TextView textPrice2 ,ImageView imgUpdown,
			Instrument instruemnt, Quotation quotation, boolean isBuy,boolean isSelected) {
		try {
			// Reads ask, bid and price flag while holding the quotation's monitor, so they can't
			// interleave with other code that synchronizes on the same quotation.
			synchronized (quotation) {
				
				String selectPriceKey = "";
				// Takes the ask when isBuy equals IsNormal (buy with IsNormal true, or sell with
				// IsNormal false); otherwise it takes the bid.
				if (isBuy == instruemnt.IsNormal) {
					selectPriceKey = quotation.getAsk(); // 价格
				} else {
					selectPriceKey = quotation.getBid();
				}
				int priceTextSelectColor = MyTheme.getPlaceBuySellPriceTextSelectedColor(isBuy,quotation.getPriceFlag());
				int placeBuySellSelectedTextColor= MyTheme.getPlaceBuySellSelectedTextColor(isBuy);
				
				int placeBuySellUnSelectedTextColor = MyTheme.getColor("place_BuySell_UnSelectTextColor", Color.BLACK);
		       
				textBuySell.setText(isBuy ? R.string.buy : R.string.sell);
				
				textBuySell.setTextColor(isSelected?placeBuySellSelectedTextColor:placeBuySellUnSelectedTextColor);
				// The last two digits (plus a decimal point among them) go to the second view
				int begin = 0;
				// For "1.2345" (length 6) begin is 4, giving "1.23" and "45". For "123.4" the tail
				// ".4" contains a dot, so begin drops to 2, giving "12" and "3.4". A price under 3
				// characters goes entirely to the second view.
				if (selectPriceKey.length() >= 3) {
					begin = selectPriceKey.length() - 2;

					String twoEnd = selectPriceKey.substring(begin);
					if (twoEnd.contains("."))
						begin--;
				} else {
					begin = 0;
				}
				
				textPriceNormal.setTextColor(isSelected?priceTextSelectColor:placeBuySellUnSelectedTextColor);
				textPrice2.setTextColor(isSelected?priceTextSelectColor:placeBuySellUnSelectedTextColor);
				
				textPriceNormal.setText(selectPriceKey.substring(0, begin));
				textPrice2.setText(selectPriceKey.substring(begin));

				
				// A non-zero flag shows an arrow that points up when the flag is positive; zero
				// hides the image and frees its space with GONE.
				if (quotation.getPriceFlag() != 0) {
					imgUpdown.setVisibility(VISIBLE);
					Drawable leftArrowsDrawble = DrawableHelper.newTriangleSArrowsDrawable(isSelected?priceTextSelectColor:placeBuySellUnSelectedTextColor, quotation.getPriceFlag() > 0);
					// mutate gives this view its own drawable state, so later tinting can't leak
					// to other users of the same drawable.
					leftArrowsDrawble = leftArrowsDrawble.mutate();
					imgUpdown.setImageDrawable(leftArrowsDrawble);
					imgUpdown.setVisibility(VISIBLE);

				} else {
					imgUpdown.setImageDrawable(null);
					imgUpdown.setVisibility(GONE);

				}

			}

		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Uses the same split rule as setPriceInfo, but the colour comes from the caller. With a zero
	 * flag the arrow is set INVISIBLE rather than GONE, so the slot keeps its width.
	 */
	public static void setQuoteText(Context context,TextView textPriceNormal,TextView textPrice2 ,ImageView imgUpdown,String priceText,int textColor,int PriceFlag) {
		int begin;
		if (priceText.length() >= 3) {
			begin = priceText.length() - 2;

			String twoEnd = priceText.substring(begin);
			if (twoEnd.contains("."))
				begin--;
		} else {
			begin = 0;
		}
				
		textPriceNormal.setTextColor(textColor);
		textPrice2.setTextColor(textColor);
		
		textPriceNormal.setText(priceText.substring(0, begin));
		textPrice2.setText(priceText.substring(begin));
		
		
		if (PriceFlag != 0) {
			imgUpdown.setVisibility(VISIBLE);
			Drawable leftArrowsDrawble = DrawableHelper.newTriangleSArrowsDrawable(textColor, PriceFlag > 0);
			leftArrowsDrawble = leftArrowsDrawble.mutate();
			imgUpdown.setImageDrawable(leftArrowsDrawble);
			imgUpdown.setVisibility(VISIBLE);
		} else {
			imgUpdown.setImageDrawable(null);
			imgUpdown.setVisibility(INVISIBLE);
		}
		
		
	}
}
