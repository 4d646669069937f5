/*
 * Deprecated list group that builds a NormalGroupAdapter over listData with the physical inventory
 * item layout, pairing the keys of getFROM with the view ids of getTO by position, then calls
 * update.
 */
package com.zenviro.trader.data;

import android.app.Activity;
import android.view.View;

import com.zenviro.trader.R;

@Deprecated
public class PhyInvetoryGroup extends NormalGroup
{
	public void prepare(Activity activity, View head)
	{
		mAdapter = new NormalGroupAdapter(activity, listData, R.layout.item_list_phy_invetory_sample, getFROM(), getTO(),mStorage, head);
		update();
	}

	/**
	 * Keys pair by index with getTO; five entries share the key "code".
	 */
	public String[] getFROM()
	{
		return new String[] { "date", "lot", "code", "code", "code", "code", "code" };
	}

	public int[] getTO()
	{
		return new int[] { R.id.text_item_date, R.id.text_item_weight, R.id.text_item_transaction_price, R.id.text_item_average_price, R.id.text_item_reference_price,
				R.id.text_item_debt, R.id.text_item_pledge, };
	}

}
