package com.zenviro.trader.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenviro.trader.style.ViewHelper;

import java.util.List;

/**
 * ArrayAdapter over a layout whose root is a TextView. The shown item takes the dark text colour
 * of the theme, readable on the white MySpinner background; callers set their own drop-down layout.
 */
public class MySpinnerAdapter extends ArrayAdapter<String> {

	private MySpinnerAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
	}

	private MySpinnerAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}

	public static MySpinnerAdapter newInstance(Context context, int resource, String[] objects) {
		return new MySpinnerAdapter(context, resource, objects);
	}

	public static MySpinnerAdapter newInstance(Context context, int resource, List<String> objects) {
		return new MySpinnerAdapter(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewHelper.setTextView(view, ViewHelper.DEF);
		return view;
	}
}
