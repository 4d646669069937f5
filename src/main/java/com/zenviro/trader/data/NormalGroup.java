/*
 * Deprecated list model that turns the account's physical positions into one SimpleAdapter row per
 * open order. It also makes every row's horizontal scroll view follow the header's scroll view.
 * prepare builds the adapter over the same listData list and then calls update, which refills
 * listData and mStorage in place. Each physical position becomes one InsStorage holding its open
 * orders, and the first row of a position also carries the instrument name.
 */
package com.zenviro.trader.data;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Order;
import com.zenviro.trader.widget.MyHScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Deprecated
public class NormalGroup {
	public class NormalGroupAdapter extends SimpleAdapter {
		public Context mContext;
		public View mHead;
		MyHScrollView mHeadSrcrollView;

		/**
		 * Looks up the header's horizontalScrollView1, which getView uses to register each new row
		 * as a scroll follower.
		 */
		public NormalGroupAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to, List<InsStorage> storage, View mHead) {
			this(context, data, resource, from, to);
			this.mStorage = storage;
			this.mHead = mHead;
			mHeadSrcrollView = (MyHScrollView) mHead
					.findViewById(R.id.horizontalScrollView1);
		}
		public NormalGroupAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.mContext = context;
			this.mData = data;

		}

		/**
		 * Binds the row layout through the outer instance's getFROM and getTO, so the key and
		 * view-id arrays come from NormalGroup.
		 */
		NormalGroupAdapter(Context context,
				List<? extends Map<String, ?>> data, List<InsStorage> storage,
				View mHead) {
			this(context, data, R.layout.item_list_storage_sample,
					NormalGroup.this.getFROM(), NormalGroup.this.getTO(),
					storage, mHead);
		}

		public List<? extends Map<String, ?>> mData;
		public List<InsStorage> mStorage;

		
		/**
		 * The listener is registered only when convertView is null, meaning a freshly inflated
		 * row. Recycled rows already follow the header, so they get no duplicate listener.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			if (convertView == null) {
				MyHScrollView scrollView1 = (MyHScrollView) view
						.findViewById(R.id.horizontalScrollView1);
				OnScrollChangedListenerImp scrollViewLisenerImp = new OnScrollChangedListenerImp(
						scrollView1);
				mHeadSrcrollView.AddOnScrollChangedListener(scrollViewLisenerImp);
			}

			return view;
		}


		final class OnScrollChangedListenerImp implements
				MyHScrollView.OnScrollChangedListener {
			MyHScrollView mScrollViewArg;

			public OnScrollChangedListenerImp(MyHScrollView scrollViewar) {
				mScrollViewArg = scrollViewar;
			}

			/**
			 * Scrolls this row to the header's new offset (l, t), keeping the columns aligned.
			 */
			@Override
			 public void onScrollChanged(int l, int t, int oldl, int oldt) {
				mScrollViewArg.smoothScrollTo(l, t);
			}
		}

	}

	public static final String ID = "id";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String CODE = "code";
	public static final String ORDERTYPE = "placetype";
	public static final String ISBUY = "isBuy";
	public static final String LOT = "lot";
	public static final String PRICE = "price";
	public static final String DETAIL = "detail";
	public NormalGroupAdapter mAdapter;
	
	public List<InsStorage> mStorage = new ArrayList<InsStorage>();

	public List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

	public void prepare(Activity activity, View head) {
		this.mAdapter = new NormalGroupAdapter(activity, listData, mStorage,
				head);

		this.update();
	}

	public NormalGroupAdapter getListAdapter() {
		return this.mAdapter;
	}

	public final static String INSTRUMENTID = "instrumentId";
	public final static String INSTRUMENTNAME = "instrumentName";

	/**
	 * Pairs index by index with getTO's seven ids: DATE goes to date and LOT to weight. PRICE
	 * fills the last five columns, so transaction, average, reference, debt and pledge all show
	 * the same price string.
	 */
	public String[] getFROM() {
		return new String[] { DATE, LOT, PRICE, PRICE, PRICE, PRICE, PRICE };
	}

	public int[] getTO() {
		return new int[] { R.id.text_item_date, R.id.text_item_weight,
				R.id.text_item_transaction_price, R.id.text_item_average_price,
				R.id.text_item_reference_price, R.id.text_item_debt,
				R.id.text_item_pledge };
	}

	/**
	 * Locks this object first and then the account. Both lists are cleared before refilling, so
	 * repeated calls do not pile up rows. Example: physical positions with 3 and 0 open orders
	 * give 3 rows and 2 InsStorage entries.
	 */
	public void update() {

		synchronized (this) {
			this.listData.clear();
			this.mStorage.clear();

			Account accout = TraderApplication.getTrader().getTraderData()
					.getAccount();
			synchronized (accout) {
				
				Positions[] postions = accout.getPositionArray();

				for (int i = 0; i < postions.length; i++) {
					// Non-physical positions add neither a row nor a storage entry.
					if (postions[i].IsPhysical()) {

						InsStorage s = new InsStorage();

						for (int j = 0; j < postions[i].listOpenPositions
								.size(); j++) {
							Order order = postions[i].listOpenPositions.get(j);
							HashMap<String, String> mMap = new HashMap<String, String>();
							if (j==0){
								mMap.put(INSTRUMENTNAME, InstrumentSelectableItem.getInstrumentName(order.InstrumentId));
							}

							putNormalMapObject(mMap, order);

							s.orders.add(order);

							this.listData.add(mMap);

						}
						this.mStorage.add(s);
					}

				}

			}
		}
	}

	public class InsStorage {
		public UUID instrumentId;
		public ArrayList<Order> orders;

		public InsStorage() {
			orders = new ArrayList<Order>();
		}

	}

	/**
	 * Stores every field as a string; ISBUY becomes "true" or "false". Of these keys, getFROM
	 * binds only DATE, LOT and PRICE.
	 */
	public void putNormalMapObject(HashMap<String, String> normalMap, Order item) {

		normalMap.put(ID, item.Id.toString());
		normalMap.put(DATE, item.getShortDay());
		normalMap.put(TIME, item.getExecuteTimes());
		normalMap.put(CODE, item.Code);
		normalMap.put(ORDERTYPE, item.getOrderTypeString());
		normalMap.put(ISBUY, Boolean.valueOf(item.IsBuy).toString());
		normalMap.put(LOT, item.getLotString(true));
		normalMap.put(PRICE, item.Price);

	}

}
