package com.zenviro.trader.data;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A name : value detail list. Subclasses fill listData with rows holding "name", "value" and,
 * optionally, "color" (an int colour as a decimal string) for the value.
 */
public abstract class ListItemDetail {
	protected List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private ListItemDetailAdapter mAdapter;

	public abstract void setListData(Object obj);

	/**
	 * The adapter is created once over listData, so rows refilled in place show after
	 * notifyDataSetChanged. A later context argument is ignored.
	 */
	public ListItemDetailAdapter getAdapterInstance(Context context) {
		if (mAdapter == null) {
			mAdapter = new ListItemDetailAdapter(context, listData);
		}
		return mAdapter;
	}

	public static class ListItemDetailAdapter extends SimpleAdapter {
		private List<? extends Map<String, String>> mListData;

		public ListItemDetailAdapter(Context context, List<? extends Map<String, String>> data) {
			super(context, data, android.R.layout.simple_list_item_2, new String[] { "name", "value" },
					new int[] { android.R.id.text1, android.R.id.text2 });
			mListData = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView valueView = (TextView) view.findViewById(android.R.id.text2);
			// The row's own colour is kept in the tag, because a recycled row keeps the colour of
			// the row it last showed.
			if (valueView.getTag() == null) {
				valueView.setTag(valueView.getTextColors());
			}
			String color = mListData.get(position).get("color");
			if (color != null) {
				valueView.setTextColor(Integer.parseInt(color));
			} else {
				valueView.setTextColor((ColorStateList) valueView.getTag());
			}
			return view;
		}
	}
}
