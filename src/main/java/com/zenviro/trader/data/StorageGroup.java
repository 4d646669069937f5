/*
 * Turns the account's physical positions into rows for a list of stored goods, and supplies the
 * adapter that shows those rows. update() locks the account and walks each physical position. For
 * each open order it adds one string map to listData, and for each position it adds an InsStorage
 * holding that position's orders to mStorage. The adapter made in prepare() holds these same two
 * lists, so each update changes its data in place. Each row's horizontal scroll view follows the
 * header's scroll view, and getListAdapter() returns null until prepare() has run.
 */
package com.zenviro.trader.data;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class StorageGroup {
	/**
	 * Parallel to TO by index: column i shows the map value under FROM[i] in the view TO[i]. The
	 * last five columns all read PRICE, so each of them shows the order price.
	 */
	static final String[] FROM = { "date", "lot", "price", "price", "price", "price", "price" };
	static final int[] TO = { R.id.text_item_date, R.id.text_item_weight, R.id.text_item_transaction_price, R.id.text_item_average_price, R.id.text_item_reference_price, R.id.text_item_debt, R.id.text_item_pledge };
	public static final String ID = "id";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String LOT = "lot";
	public static final String PRICE = "price";
	public static final String DETAIL = "detail";
	public static final String INSTRUMENTNAME = "instrumentName";
	public static final String CODE = "code";
	public static final String ORDERTYPE = "placetype";
	public static final String ISBUY = "isBuy";
	public static final String INSTRUMENTID = "instrumentId";

	public class InsStorage {
		public UUID instrumentId;
		public ArrayList<Order> orders = new ArrayList<Order>();
	}

	/**
	 * Builds the adapter over the shared lists and the header view, then fills the lists at once.
	 * The header must contain horizontalScrollView1, which the adapter constructor looks up.
	 */
	public void prepare(Activity activity, View head) {
		adapter = new StorageGroupAdapter(activity, listData, mStorage, head);
		update();
	}

	public StorageGroup() {
	}

	private StorageGroupAdapter adapter;

	public StorageGroupAdapter getListAdapter() {
		return adapter;
	}

	private List<InsStorage> mStorage = new ArrayList<InsStorage>();

	public void update() {
		synchronized (this) {
			// Both lists are cleared first, so a second call replaces the rows instead of
			// appending them again.
			this.listData.clear();
			mStorage.clear();
			Account accout = TraderApplication.getTrader().getTraderData().getAccount();
			synchronized (accout) {
				Positions[] postions = accout.getPositionArray();
				for (int i = 0; i < postions.length; i++) {
					if (!postions[i].IsPhysical())
						continue;
					InsStorage s = new InsStorage();
					// Example: a physical position with three open orders adds three rows and one
					// InsStorage holding those three orders. A position with no open orders adds
					// an empty InsStorage and no rows.
					for (int j = 0; j < postions[i].listOpenPositions.size(); j++) {
						Order order = postions[i].listOpenPositions.get(j);
						HashMap<String, String> mMap = new HashMap<String, String>();
						// Only the first row of each position carries the instrument name, so that
						// row heads its group.
						if (j == 0) {
							mMap.put(StorageGroup.INSTRUMENTNAME, InstrumentSelectableItem.getInstrumentName(order.InstrumentId));
						}
						putNormalMapObject(mMap, order);
						s.orders.add(order);
						listData.add(mMap);
					}
					this.mStorage.add(s);
				}
			}
		}
	}

	void putNormalMapObject(HashMap<String, String> mMap, Order item) {
		mMap.put(ID, item.Id.toString());
		mMap.put(DATE, item.getShortDay());
		mMap.put(TIME, item.getExecuteTimes());
		mMap.put(CODE, item.Code);
		mMap.put(ORDERTYPE, item.getOrderTypeString());
		// Boxing and then toString stores the flag as the text true or false.
		mMap.put(ISBUY, ((Boolean) (item.IsBuy)).toString());
		mMap.put(LOT, item.getLotString(true));
		mMap.put(PRICE, item.Price);
	}

	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

	public static class StorageGroupAdapter extends SimpleAdapter {
		private Context mContext;
		private List<? extends Map<String, ?>> mData;
		private List<InsStorage> mStorage;
		private View mHead;

		public StorageGroupAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mContext = context;
			mData = data;
		}

		public StorageGroupAdapter(Context context, List<? extends Map<String, ?>> data, List<InsStorage> storage, View head) {
			this(context, data, R.layout.item_list_storage_sample, FROM, TO);
			this.mStorage = storage;
			mHead = head;
			mHeadSrcrollView = (MyHScrollView) head.findViewById(R.id.horizontalScrollView1);
		}

		// View
		// 		 getView(int position, View convertView, ViewGroup parent)
		// 		 在每次获取条目时被调用
		//
		// 参数:
		// 		position - 条目位置
		// 		convertView - 是否要重用convertview,这样就不用创建新的view了,而对原view进行修改
		@Override
		public View getView(int position,
				View convertView,
				ViewGroup parent) {
			View mView = convertView;
			HashMap<String, String> maps = (HashMap<String, String>) mData.get(position);
			StorageListItemHolder holder;
			// A row view is inflated only when none is given for reuse, and its holder is kept in
			// the view tag for later binds.
			if (convertView == null) {
				mView = LayoutInflater.from(mContext).inflate(R.layout.item_list_storage_sample, null);
				holder = new StorageListItemHolder();
				// ----------------水平滚动Item
				holder.scrollView1 = (MyHScrollView) mView.findViewById(R.id.horizontalScrollView1);
				// Each newly inflated row adds one listener to the header scroll view, so
				// scrolling the header smoothly scrolls this row to the same offset.
				mHeadSrcrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(holder.scrollView1));
				holder.textItem = new View[FROM.length];
				for (int i = 0; i < holder.textItem.length; i++) {
					holder.textItem[i] = mView.findViewById(TO[i]);
				}
				mView.setTag(holder);
			} else {
				holder = (StorageListItemHolder) mView.getTag();
			}
			// Binding runs on every call, for new and reused views alike. Each slot is found by
			// its id in TO, and only TextViews get the value read under FROM.
			for (int i = 0; i < holder.textItem.length; i++) {
				holder.textItem[i] = mView.findViewById(TO[i]);
				if (holder.textItem[i] instanceof TextView) {
					((TextView) holder.textItem[i]).setText(maps.get(FROM[i]));
				}
			}
			return mView;
		}

		MyHScrollView mHeadSrcrollView;

		final class StorageListItemHolder {
			public View[] textItem;
			public MyHScrollView scrollView1;
		}

		final class OnScrollChangedListenerImp implements MyHScrollView.OnScrollChangedListener {
			MyHScrollView mScrollViewArg;

			public OnScrollChangedListenerImp(MyHScrollView scrollViewar) {
				mScrollViewArg = scrollViewar;
			}

			@Override
			public void

					onScrollChanged(int l, int t, int oldl, int oldt) {
				// Copies the header's scroll position onto this row's scroll view.
				mScrollViewArg.smoothScrollTo(l, t);
			}
		}
	}
}
