/*
 * Groups an account's positions by instrument for an expandable list. Each group row shows the
 * instrument name, bid and ask, and floating profit or loss, and each child row shows one open
 * position with a checkbox that selects it for closing. prepare() runs InitData first, which loads
 * the account, recalculates funds and seeds one header per instrument. It then builds the adapter
 * over mPositionList and mGroupList, which myReSetAdapterData refills in place so the adapter sees
 * the new contents. updatePrice copies quotes into the headers and marks every Positions as
 * changed, after which updatePositon rebuilds their rows. The adapter lets checks be placed within
 * only one group at a time.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 部位管理類(Class)(group by instrumentID)
 * 
 * @see Positions 商品部位, 用以新增或更新帳戶資訊下的商品部位, 並能選取部位來執行平倉
 */
public class PositionsGroups {

	/**
	 * Header cache keyed by instrument id; myReSetAdapterData reuses these objects, so expanded
	 * and select state survive until InitData clears the map.
	 */
	private final HashMap<UUID, GroupsC> mTempGroups = new HashMap<UUID, GroupsC>();
	/**
	 * mPositionList and mGroupList are index-parallel: entry g of each refers to the same
	 * instrument. The adapter holds these same list objects, so they are cleared and refilled,
	 * never replaced.
	 */
	private final List<Positions> mPositionList = new ArrayList<Positions>();
	private final List<GroupsC> mGroupList = new ArrayList<GroupsC>();
	private PositionsGroupAdapter mAdapter;
	private Account mAccount;

	/**
	 * State of one group header row; the price and float strings start empty, so the views show
	 * nothing before the first updatePrice.
	 */
	class GroupsC {

		public GroupsC(UUID id, String groupName, boolean expanded) {
			instrumentId = id;
			name = groupName;
			isExpanded = expanded;
		}

		public UUID instrumentId;
		public String name = "";
		public String priceSell = "";
		public String priceBuy = "";
		public String insFloat = "";
		public boolean isExpanded = false;
		public boolean select = false;
	}

	/**
	 * InitData must run first because myReSetAdapterData locks on and reads mAccount, which is
	 * null until then.
	 */
	public void prepare(Context mContext) {

		InitData();
		mAdapter = new PositionsGroupAdapter(mContext, mPositionList,
				mGroupList);
		myReSetAdapterData();
	}

	/**
	 * 每次重新系结会员资料时
	 */
	public 	synchronized void InitData() {

		mAccount = TraderApplication.getTrader().mTraderData.getAccount();
		mTempGroups.clear();

		// A failed fund calculation is logged and does not stop the header rebuild below.
		try {
			AccountFundHelper.Calculate(mAccount);
		} catch (Exception e) {
			Log.d("AccountFundHelper", "exception", e);
		}

		mAccount.updatePositions();
		Positions[] positionArray = mAccount.getPositionArray();
		// Each instrument starts with a collapsed header; a later entry with the same instrument
		// id replaces an earlier one.
		for (int i = 0; i < positionArray.length; i++) {
			mTempGroups.put(positionArray[i].mInstrumentID, new GroupsC(
					positionArray[i].mInstrumentID,
					positionArray[i].getInstrumentName(), false));
		}

	}

	/**
	 * For each shown group, copies the floating profit or loss and the current quote into its
	 * header strings, then marks every Positions as changed. A group whose quote or instrument is
	 * missing keeps its previous prices. Any throwable is printed and swallowed, which can leave
	 * later headers unchanged.
	 */
	public 	synchronized void updatePrice() {
	
		try {
			for (int i = 0; i < mGroupList.size(); i++) {

				GroupsC gpC = mGroupList.get(i);

				Positions p = TraderApplication.getTrader().mTraderData.getAccount().getPositions(gpC.instrumentId);
				gpC.insFloat = p.getPLFloat().toString();

				Quotation q = TraderApplication.getTrader().mTraderData.getQuotes().getQuotations(gpC.instrumentId);
				Instrument ins = TraderApplication.getTrader().mTraderData
						.getAccount().getInstrumentById(gpC.instrumentId);

				if (q != null && ins != null) {
					// Normal instruments show Bid on the sell side and Ask on the buy side; other
					// instruments swap them.
					if (ins.IsNormal) {
						gpC.priceSell = q.Bid;
						gpC.priceBuy = q.Ask;

						// 买价较长时改用短格式
						if (gpC.priceBuy != null && gpC.priceBuy.length() >= 3) {
							// Only the buy-side string is shortened; the sell side always shows
							// the full quote string.
							gpC.priceBuy = q.getShortSubAsk();
						}
					} else {
						// 非一般商品买卖价对调
						gpC.priceSell = q.Ask;
						gpC.priceBuy = q.Bid;

						// 买价较长时改用短格式
						if (gpC.priceBuy != null && gpC.priceBuy.length() >= 3) {
							gpC.priceBuy = q.getShortSubBid();
						}
					}
				}
			}

			// Uses the mAccount captured by InitData, while the loop above fetches the account
			// anew for each group.
			Positions[] mPositionArray = mAccount.getPositionArray();

			for (int i = 0; i < mPositionArray.length; i++)
				mPositionArray[i].setUpdate(true);

		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Rebuilds rows only for the Positions marked as changed, and locks this object so it cannot
	 * interleave with InitData or updatePrice.
	 */
	public  	void updatePositon() {
		synchronized (this) {

			Positions[] mPositionArray = mAccount.getPositionArray();

			for (int i = 0; i < mPositionArray.length; i++)
				mPositionArray[i].update();
		}
	}

	/**
	 * Refills the shared lists while holding the account's monitor. Physical-delivery instruments
	 * are left out, a header is added for any instrument not yet seen, and only instruments with
	 * open positions get a group. No adapter change notice is sent here.
	 */
	public void myReSetAdapterData() {
		synchronized (mAccount) {
			mPositionList.clear();
			mGroupList.clear();

			Positions[] mPositionArray = mAccount.getPositionArray();

			for (int pos = 0; pos < mPositionArray.length; pos++) {

				// 跳过实物交收商品
				if (mPositionArray[pos].IsPhysical())
					continue;
				if (!mTempGroups.containsKey(mPositionArray[pos].mInstrumentID)) {
					mTempGroups.put(
							mPositionArray[pos].mInstrumentID,
							new GroupsC(mPositionArray[pos].mInstrumentID,
									mPositionArray[pos].getInstrumentName(),
									false));
				}

				// An instrument with no positions keeps its header but gets no group, so group
				// indices can shift between calls.
				if (mPositionArray[pos].listOpenPositions.size() > 0) {
					mPositionList.add(mPositionArray[pos]);
					mGroupList.add(mTempGroups.get(mPositionArray[pos].mInstrumentID));
				}

				Log.d("PositionsGroup",
						"myReSetAdapterData() mPositionArray[pos].getInstrumentName() = "
								+ mPositionArray[pos].getInstrumentName()
								+ " mPositionArray[pos].size()= "
								+ mPositionArray[pos].listOpenPositions.size());

			}

			// updatePrice marks every Positions as changed, so updatePositon right after it
			// rebuilds every row.
			updatePrice();
			updatePositon();

		}
	}

	public PositionsGroupAdapter getEPListAdapter() {
		return mAdapter;
	}

	/**
	 * location is an index into mGroupList; getGroupView reads isExpanded to pick the indicator
	 * image.
	 */
	public void setGroupsExpand(int location, boolean isExpanded) {
		mGroupList.get(location).isExpanded = isExpanded;
	}

	/**
	 * Adapter over the shared lists. Child rows come from each Positions' listData maps, while
	 * check state lives on the OpenPosition objects. mCheckedGroup and mHaveChecked record the one
	 * group in which positions may be checked.
	 */
	public static class PositionsGroupAdapter extends BaseExpandableListAdapter {

		private int mCheckedGroup;

		private boolean mHaveChecked;

		private List<GroupsC> mGroupList;

		private List<Positions> mPositionList;

		private class GroupHolder {

			ImageView img;
			TextView title;
			TextView priceBid;
			TextView priceAsk;
			TextView insFloat;
		}

		private class ChildHolder {

			public CheckBox checkViw;
			public View[] itemViews;
			public TextView text_item_openposition_float;
		}

		/**
		 * mTo and mFrom pair by index: the checkbox, itself a TextView, gets the DATE text, then
		 * come price, lot and float.
		 */
		private final int[] mTo = { R.id.checkbox_close_select, R.id.text_item_openposition_price, R.id.text_item_openposition_lot, R.id.text_item_openposition_float };
		private final String[] mFrom = { Positions.DATE, Positions.PRICE, Positions.LOT, Positions.FLOAT };

		Context context;

		public PositionsGroupAdapter(Context context, List<Positions> list, List<GroupsC> list2) {

			this.context = context;
			mGroupList = list2;
			mPositionList = list;
		}

		/**
		 * 勾选的群组是否仍存在且仍有勾选的部位
		 */
		private boolean getHaveChecked() {
			// mCheckedGroup can point past the list after a refill; an index out of range clears
			// the flag before any get call.
			if (mHaveChecked && mCheckedGroup >= mPositionList.size()) {
				mHaveChecked = false;
			}
			// The flag also clears once the remembered group has no checked position, so any group
			// can then take checks.
			if (mHaveChecked) {
				Positions checkedPositions = mPositionList.get(mCheckedGroup);
				boolean anyChecked = false;
				for (OpenPosition item : checkedPositions.listOpenPositions) {
					if (item.isChecked()) {
						anyChecked = true;
						break;
					}
				}
				if (!anyChecked) {
					mHaveChecked = false;
				}
			}
			return mHaveChecked;
		}

		@Override
		public Map<String, String> getChild(int groupPosition, int childPosition) {
			// Reads listData, so it reflects the last update() rather than the live
			// listOpenPositions.
			return mPositionList.get(groupPosition).listData.get(childPosition);
		}

		public OpenPosition getChildPosition(int groupPosition, int childPosition) {

			// Returns null when the group or child index is out of range.
			if (mPositionList.size() > groupPosition) {
				Positions postion = mPositionList.get(groupPosition);
				if (postion.listOpenPositions.size() > childPosition) {
					return postion.listOpenPositions.get(childPosition);
				}
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * Ignores views without a CheckTag and events that match the current state, which also
		 * filters the callback fired by setChecked during binding. A check placed in a group other
		 * than the one already holding checks is undone; unchecking always goes through. E.g. with
		 * a checked position in group 0, checking in group 2 resets the box; once group 0 has none
		 * checked, group 2 becomes the checked group.
		 */
		public void onCheckClick(CompoundButton buttonView, boolean isChecked) {

			Object tag = buttonView.getTag();
			CheckTag checkTag = null;
			OpenPosition fOpenPosition = null;

			if (tag != null && tag instanceof CheckTag) {
				checkTag = (CheckTag) tag;
				fOpenPosition = checkTag.openPosition;
			}

			if (fOpenPosition != null && fOpenPosition.isChecked() != isChecked) {

				if (isChecked) {

					GroupsC checkG = mGroupList.get(checkTag.groupPosition);

					if (getHaveChecked()) {

						if (mCheckedGroup == checkTag.groupPosition) {
							checkG.select = isChecked;
							fOpenPosition.setIsChecked(isChecked);
						} else {
							// 只能勾选同一群组的部位, 把勾选取消
							checkG.select = false;
							fOpenPosition.setIsChecked(false);
							buttonView.setChecked(false);

						}
					} else {
						mCheckedGroup = checkTag.groupPosition;
						mHaveChecked = true;
						checkG.select = isChecked;
						fOpenPosition.setIsChecked(isChecked);
					}

				} else {
					fOpenPosition.setIsChecked(isChecked);
				}

			}
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildHolder childViewHolder;

			// The listener is attached only when a row is inflated, and it reads the position from
			// the tag, so a recycled row needs only a new tag.
			if (convertView == null) {

				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_list_openposition, null);

				CheckBox cBox = (CheckBox) convertView
						.findViewById(R.id.checkbox_close_select);
				cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onCheckClick(buttonView, isChecked);
					}
				});

				ViewHelper.setListViewDiv(convertView.findViewById(R.id.view_div),
						0);

				childViewHolder = new ChildHolder();
				childViewHolder.checkViw = cBox;
				childViewHolder.text_item_openposition_float = (TextView) convertView
						.findViewById(R.id.text_item_openposition_float);

				childViewHolder.itemViews = new View[mTo.length];
				for (int i = 0; i < mTo.length; i++)
					childViewHolder.itemViews[i] = convertView
							.findViewById(mTo[i]);
				convertView.setTag(childViewHolder);
			}

			HashMap<String, String> map = (HashMap<String, String>) getChild(
					groupPosition, childPosition);

			OpenPosition fOpenPosition = getChildPosition(groupPosition,
					childPosition);

			Object oTag = convertView.getTag();
			if (oTag instanceof ChildHolder && fOpenPosition != null) {
				childViewHolder = (ChildHolder) oTag;

				// A fresh tag on each bind makes the recycled checkbox act on the shown position.
				// Because the tag is set before setChecked, the callback that setChecked fires
				// sees a matching state and is ignored.
				CheckTag checkTag = new CheckTag();
				checkTag.groupPosition = groupPosition;
				checkTag.childPosition = childPosition;
				checkTag.openPosition = fOpenPosition;

				childViewHolder.checkViw.setTag(checkTag);
				childViewHolder.checkViw.setChecked(fOpenPosition.isChecked());

				/** 集保标购标售商品 */

				Instrument instrument = fOpenPosition.getInstrument();
				// The checkbox is disabled only when official fixing is enabled and the position
				// is already approved for it.
				boolean isOfficialFixingEnable = instrument
						.isOfficialFixingEnable();
				if (!isOfficialFixingEnable) {
					childViewHolder.checkViw.setEnabled(true);
				} else {
					childViewHolder.checkViw
							.setEnabled(!fOpenPosition.isOfficialFixingApproved());
				}

				// The side comes from the BUYSELL string and sets the lot text colour.
				boolean isBuy = Boolean.parseBoolean(map.get(Positions.BUYSELL));
				for (int i = 0; i < mTo.length; i++) {
					if (childViewHolder.itemViews[i] instanceof TextView) {
						((TextView) childViewHolder.itemViews[i]).setText(map
								.get(mFrom[i]));
					}

					if (mTo[i] == R.id.text_item_openposition_lot) {

						int textColor = (TraderSetting.IsDefaultStyle()) ? MyTheme
								.getBuySellColor4D(isBuy) : MyTheme
								.getPlaceTitleTextColor(true, isBuy);
						((TextView) childViewHolder.itemViews[i])
								.setTextColor(textColor);

					} // 浮動損益, 依正負設定顏色
					else if (mTo[i] == R.id.text_item_openposition_float) {

						// The colour follows the float text just set: a leading '-' gets the
						// negative colour, and empty or any other text gets the positive one.
						String strValue = ((TextView) childViewHolder.itemViews[i])
								.getText().toString();

						if (strValue != null && strValue.length() > 0
								&& strValue.charAt(0) == '-') {
							((TextView) childViewHolder.itemViews[i])
									.setTextColor(MyTheme
											.getDecimalTextColor4D(false));
						} else {
							((TextView) childViewHolder.itemViews[i])
									.setTextColor(MyTheme
											.getDecimalTextColor4D(true));
						}
					}
				}
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Counted from listData, so rows appear only after update() has built them.
			return mPositionList.get(groupPosition).listData.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return (mGroupList != null) ? mGroupList.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, which matches hasStableIds returning false.
			return groupPosition;
		}

		private class CheckTag {

			public OpenPosition openPosition;

			public OpenPosition getOpenPosition() {
				synchronized (this) {
					return openPosition;
				}
			}

			public int groupPosition;
			public int childPosition;
		}

		/**
		 * Returns the Positions of the group holding checks, or null when no check is held.
		 */
		public Positions getSelectGroupPostions() {
			synchronized (mPositionList) {
				return (getHaveChecked()) ? mPositionList.get(mCheckedGroup)
						: null;
			}
		}

		public UUID getCheckInstrumentId() {

			UUID uid = null;
			if (!getHaveChecked())
				uid = null;
			else {
				synchronized (mGroupList) {
					uid = mGroupList.get(mCheckedGroup).instrumentId;
				}
			}
			return uid;
		}

		/**
		 * A recycled row reuses the GroupHolder from its tag. The Bid view shows priceSell and the
		 * Ask view shows priceBuy.
		 */
		@Override
		public View getGroupView(int groupPositon, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder groupHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_list_open, null);
				ViewHelper.setViewBgDrawable(convertView,
						MyTheme.getGroupBarDrawable());

				groupHolder = new GroupHolder();
				groupHolder.img = (ImageView) convertView
						.findViewById(R.id.tag_img);
				groupHolder.title = (TextView) convertView
						.findViewById(R.id.title_view);
				groupHolder.priceBid = (TextView) convertView
						.findViewById(R.id.text_priceBid);
				groupHolder.priceAsk = (TextView) convertView
						.findViewById(R.id.text_priceAsk);
				groupHolder.insFloat = (TextView) convertView
						.findViewById(R.id.text_float);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			GroupsC groupsc = mGroupList.get(groupPositon);

			if (!mGroupList.get(groupPositon).isExpanded) {
				groupHolder.img.setImageResource(R.drawable.list_indecator_button);
			} else {
				groupHolder.img.setImageResource(R.drawable.list_indecator_button_down);
			}

			groupHolder.title.setText(groupsc.name);
			groupHolder.priceBid.setText(groupsc.priceSell);
			groupHolder.priceAsk.setText(groupsc.priceBuy);
			groupHolder.insFloat.setText(groupsc.insFloat);

			boolean isFloatP = true;
			// Same sign rule as the child float, but it uses getDecimalTextColor rather than the
			// 4D variant.
			if (groupsc.insFloat != null && groupsc.insFloat.length() > 0
					&& groupsc.insFloat.charAt(0) == '-') {
				isFloatP = false;
			}
			groupHolder.insFloat.setTextColor(MyTheme
					.getDecimalTextColor(isFloatP));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
