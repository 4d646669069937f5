/*
 * Applies theme colors and backgrounds to standard widgets according to an integer style code,
 * reading colors and drawables from MyTheme. It also sets text on several widget types and colors
 * the two halves of a split label. Most setters cast their View without checking, so a view of the
 * wrong type throws ClassCastException. When the app is not on its default style, buttons get bold
 * text and lists can get a blank footer.
 */
package com.zenviro.trader.style;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDetailButton;
import com.zenviro.trader.widget.MyDivView;

public class ViewHelper {

	/**
	 * Style codes; each setter acts on only some of them and treats the rest as a fallback or
	 * ignores them.
	 */
	public static final int NORMAL = 0;
	public static final int DEF = 1;
	public static final int OTHER = 2;
	public static final int STYLE3 = 3;
	public static final int STYLE4 = 4;
	
	
	/**
	 * Button is tested before TextView because Button extends TextView; swapping the order would
	 * style buttons as plain text.
	 */
	public static void setView(View view)
	{
		if (view instanceof Button)
			setButton(view, NORMAL);
		else if (view instanceof TextView)
			setTextView(view, NORMAL);
	}

	/**
	 * Every code other than DEF, including unknown ones, gets the normal text color.
	 */
	public static void setTextView(View view, int type)
	{
		if (type == NORMAL) {
			((TextView)view).setTextColor(MyTheme.getNormalTextColor());
		}
		else if (type == DEF){
			((TextView)view).setTextColor(MyTheme.getDarkTextColor());
		}
		else {
			((TextView)view).setTextColor(MyTheme.getNormalTextColor());
		}
	}
	
	/**
	 * Codes other than NORMAL leave the EditText unchanged.
	 */
	public static void setEditText(View view, int type)
	{
		if (type == NORMAL) {
			((EditText)view).setTextColor(MyTheme.getInputTextColor());
			((EditText)view).setBackgroundResource(R.drawable.bg_myedittext);
		}
	}

	/**
	 * Unknown codes fall back to the NORMAL look. The bold typeface is applied after the switch,
	 * so it covers every code when the app is not on its default style.
	 */
	public static void setButton(View view, int type)
	{
		Button btnView = (Button)view;
		
		if (type == NORMAL) {
			btnView.setTextColor(MyTheme.getBtnTextColor());
			btnView.setBackgroundDrawable(MyTheme.getButtonDrawable());
		}
		else if (type == DEF) {
			btnView.setTextColor(MyTheme.getColor("btn_highlight_text", Color.WHITE));
			btnView.setBackgroundDrawable(MyTheme.getHighLightBtnDrawable());
		}
		else if (type == OTHER) {
			btnView.setTextColor(MyTheme.getInputTextColor());
			btnView.setBackgroundResource(R.drawable.bg_input_rect);
		}
		else if (type == STYLE3){
			btnView.setTextColor(MyTheme.getDarkTextColor());
			btnView.setBackgroundDrawable(MyTheme.getPlacingBtnDrawable());
		}else if(type == STYLE4){
			btnView.setTextColor(MyTheme.getDarkTextColor());
			btnView.setBackgroundDrawable(MyTheme.getNorDialogBtnDrawable());
		}
		else {
			btnView.setTextColor(MyTheme.getBtnTextColor());
        	btnView.setBackgroundDrawable(MyTheme.getButtonDrawable());
		}
		
		if (!TraderSetting.IsDefaultStyle())
			btnView.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	/**
	 * Only STYLE3 differs from the NORMAL look; it uses the close/new button background.
	 */
	public static void setToggleButton(View view, int type)
	{
		Button btnView = (Button)view;
		
		if (type == NORMAL) {
			btnView.setTextColor(MyTheme.getBtnTextColor());
			btnView.setBackgroundDrawable(MyTheme.getButtonDrawable());
		}
		else if (type == STYLE3){
			btnView.setTextColor(MyTheme.getBtnTextColor());
			btnView.setBackgroundDrawable(MyTheme.getCloseNewBtnBgColorDrawable());
		}
		else {
			btnView.setTextColor(MyTheme.getBtnTextColor());
        	btnView.setBackgroundDrawable(MyTheme.getButtonDrawable());
		}
		
		if (!TraderSetting.IsDefaultStyle())
			btnView.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	/**
	 * Unlike setButton, this never changes the typeface.
	 */
	public static void setDetailButton(View view, int type) 
	{
		MyDetailButton btnView = (MyDetailButton)view;
		
		if (type == OTHER) {
			btnView.setTextColor(MyTheme.getDarkTextColor());
			btnView.setBackgroundResource(R.drawable.transparent);
		}
		else if (type == STYLE3) {
			btnView.setTextColor(MyTheme.getDarkTextColor());
			btnView.setBackgroundDrawable(MyTheme.getPlacingBtnDrawable());
		}
		else {
			btnView.setTextColor(MyTheme.getBtnTextColor());
        	btnView.setBackgroundDrawable(MyTheme.getButtonDrawable());
		}
	}
	
	/**
	 * OTHER sets the color of the CheckBox's own text and leaves both the related label and the
	 * check image alone. Codes above STYLE4 recolor only the label.
	 */
	public static void setCheckTextBox(CheckBox checkView, TextView relationTextView, int type) 
	{
		if (type == NORMAL) {
			relationTextView.setTextColor(MyTheme.getNormalTextColor());
			checkView.setButtonDrawable(R.drawable.backgroud_checkbtn);
		}
		else if (type == DEF) {
			relationTextView.setTextColor(MyTheme.getDarkTextColor());
			checkView.setButtonDrawable(R.drawable.backgroud_dark_checkbtn);
		}
		else if (type == OTHER) {
			checkView.setTextColor(MyTheme.getDarkTextColor());
		}
		else if (type == STYLE3) {
			relationTextView.setTextColor(DrawableHelper.getColorListColor(MyTheme.getDarkTextColor()));
			checkView.setButtonDrawable(R.drawable.backgroud_checkbtn);
		}else if (type == STYLE4){
			relationTextView.setTextColor(DrawableHelper.getColorListColor(MyTheme.getNormalTextColor()));
			checkView.setButtonDrawable(R.drawable.backgroud_checkbtn);
		}
		else {
			relationTextView.setTextColor(MyTheme.getNormalTextColor());
		}
	}
	
	/**
	 * Follows the same branches as setCheckTextBox, but applies each color to the CheckBox's own
	 * text.
	 */
	public static void setCheckBox(View view, int type)
	{
		CheckBox checkView = (CheckBox)view;
		
		if (type == NORMAL) {
			checkView.setTextColor(MyTheme.getNormalTextColor());
			checkView.setButtonDrawable(R.drawable.backgroud_checkbtn);
		}
		else if (type == DEF) {
			checkView.setTextColor(MyTheme.getDarkTextColor());
			checkView.setButtonDrawable(R.drawable.backgroud_dark_checkbtn);
		}
		else if (type == OTHER) {
			checkView.setTextColor(MyTheme.getDarkTextColor());
		}
		else if (type == STYLE3) {
			checkView.setTextColor(DrawableHelper.getColorListColor(MyTheme.getDarkTextColor()));
			checkView.setButtonDrawable(R.drawable.backgroud_checkbtn);
		}else if (type == STYLE4){
			checkView.setTextColor(DrawableHelper.getColorListColor(MyTheme.getNormalTextColor()));
			checkView.setButtonDrawable(R.drawable.backgroud_checkbtn);
		}
		else {
			checkView.setTextColor(MyTheme.getNormalTextColor());
		}
	}
	
	/**
	 * Codes other than NORMAL keep the spinner's current background.
	 */
	public static void setSpinner(View spinnerView, int type) 
	{
		if (type == NORMAL)
			((Spinner)spinnerView).setBackgroundResource(R.drawable.bg_white);
	}
	
	public static void setViewBgDrawable(View view, Drawable drawable)
	{
		if(view != null)
		{
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * A null divider view is ignored, and codes other than NORMAL do nothing.
	 */
	public static void setListViewDiv(View divView, int type)
	{
		if (type == NORMAL){
			if(divView != null){
				divView.setBackgroundColor(MyTheme.getListDivColor());			
			}
		}
	}

	/**
	 * NORMAL and DEF set the same 1-dip divider, and other codes keep the list's existing divider.
	 * Here dip2px is given a null context.
	 */
	public static void setListView(ListView listView,int type)
	{
		if (type == NORMAL) 
		{
			listView.setDivider(new ColorDrawable(MyTheme.getListDivColor()));
			listView.setDividerHeight(TraderFunc.dip2px(null, 1));
		}
		else if (type == DEF)
		{
			listView.setDivider(new ColorDrawable(MyTheme.getListDivColor()));
			listView.setDividerHeight(TraderFunc.dip2px(null, 1));
		}
	}
	
	/**
	 * The activity layout must contain title_normaltab with a button_headback child; otherwise
	 * findViewById returns null and the next call throws NullPointerException.
	 */
	public static void setActivityTitleBar(final Activity activity)
	{
		View head = activity.findViewById(R.id.title_normaltab);
		Button button_headback = (Button)head.findViewById(R.id.button_headback);
		button_headback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	public static void setViewTextColor(View view,int color)
	{
		if(view != null)
		{
			if(view instanceof Button)
			{
				((Button) view).setTextColor(color);
			}
			else if(view instanceof TextView)
			{
				((TextView) view).setTextColor(color);
			}
			else if(view instanceof CheckBox)
			{
				((CheckBox) view).setTextColor(color);
			}
		}
	}
	
	public static void setViewText(View view,int resId)
	{
		if(view != null)
		{
			if(view instanceof Button)
			{
				((Button) view).setText(resId);
			}
			else if(view instanceof TextView)
			{
				((TextView) view).setText(resId);
			}
			else if(view instanceof CheckBox)
			{
				((CheckBox) view).setText(resId);
			}
			else if(view instanceof MyDetailButton)
			{
				((MyDetailButton) view).setText(resId);
			}
		}
	}
	
	public static void setViewText(View view,CharSequence text)
	{
		if(view != null)
		{
			if(view instanceof Button)
			{
				((Button) view).setText(text);
			}
			else if(view instanceof TextView)
			{
				((TextView) view).setText(text);
			}
			else if(view instanceof CheckBox)
			{
				((CheckBox) view).setText(text);
			}
			else if(view instanceof MyDetailButton)
			{
				((MyDetailButton) view).setText(text);
			}
		}
	}

	/**
	 * Only code 1 (DEF) uses the list divider color; every other code, NORMAL included, uses the
	 * normal text color.
	 */
	public static void setMyDivView(MyDivView myDivView,int type)
	{
		if(type == 1)
		{
			myDivView.setBackgroundColor(MyTheme.getListDivColor());
		}
		else
		{
			myDivView.setBackgroundColor(MyTheme.getNormalTextColor());
		}
	}

	/**
	 * The footer is inflated without a parent and made non-clickable; under the default style,
	 * nothing is added.
	 */
	public static void addBlankFootView(Context context, ListView listView) 
	{
		if (!TraderSetting.IsDefaultStyle()) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View footerlayout = inflater.inflate(R.layout.layout_footerview_for_buttonbar, null, false);
			footerlayout.setClickable(false);
			listView.addFooterView(footerlayout);
		}
	}

	/**
	 * 设置TextView的间隔文字颜色<p>
	 * *****<用分隔符分隔>*********<用分隔符分隔>******<br>
	 * 需要设置颜色的文字以分隔符分隔,其中<>中的文字可设置颜色<br>
	 * 颜色color1,从字符串开头到分隔符<br>
	 * 颜色color2,从分隔符到字符串结尾<br>
	 * @param textView 要设置的TextView<br>
	 * @param srcStr 要设置的串, eg: 市价/最新
	 * @param spilitor 分隔符,eg: '/'
	 * @param color1 第一个串颜色
	 * @param color2 第二个串颜色
	 */
	public static void setSeperateText(TextView textView, String srcStr, char spilitor, int color1, int color2)
	{
		// For example, with "市价/最新" and '/', index is 2, so color1 covers 0..3 ("市价/") and color2
		// covers 3..5 ("最新"); the separator itself takes color1. If the separator is absent, index
		// is -1, the color1 span is empty (0..0) and color2 covers the whole string.
		int index = srcStr.indexOf(spilitor);
		SpannableString sp = new SpannableString(srcStr);
		ForegroundColorSpan fcs1 = new ForegroundColorSpan(color1);
		ForegroundColorSpan fcs2 = new ForegroundColorSpan(color2);
		sp.setSpan(fcs1,0,index+1,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		sp.setSpan(fcs2,index+1,srcStr.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		textView.setText(sp);
	}
}
