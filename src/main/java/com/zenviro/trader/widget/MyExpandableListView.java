/*
 * ExpandableListView with two adapter helpers: one returns the adapter as a
 * BaseExpandableListAdapter, and the other expands every group of any ExpandableListView.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

public class MyExpandableListView extends ExpandableListView {
	
	public MyExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns null when no adapter is set or when it is not a BaseExpandableListAdapter.
	 */
	public BaseExpandableListAdapter getBaseExpandableListAdapter() {
		ExpandableListAdapter listAdapter = getExpandableListAdapter();
		BaseExpandableListAdapter baseExpandableListAdapter = null;
		if (listAdapter instanceof BaseExpandableListAdapter)
			baseExpandableListAdapter = (BaseExpandableListAdapter) listAdapter;
		return baseExpandableListAdapter;
	}

	/**
	 * Static, so it works on any ExpandableListView. The null check in the loop condition makes it
	 * a no-op for other adapter types, and it writes a debug log line either way.
	 */
	public static void ExpandGroupList(ExpandableListView expandableListView) {
		// 默认展开所有的group
		BaseExpandableListAdapter baseExpandableListAdapter = null;
		if (expandableListView.getExpandableListAdapter() instanceof BaseExpandableListAdapter)
			baseExpandableListAdapter = (BaseExpandableListAdapter) expandableListView.getExpandableListAdapter();
		for (int i = 0; baseExpandableListAdapter != null && i < baseExpandableListAdapter.getGroupCount(); i++) {
			expandableListView.expandGroup(i);
		}
		Log.d("MY_TEST", "ExpandGroupList(ExpandableListView expandableListView)");
	}
	
}
