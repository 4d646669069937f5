/*
 * Supplies the data and list adapters for a screen where the user picks and orders instruments.
 * setActivity must be called first because it creates the InstrumentGroup and both adapters. The
 * group holds grouped instruments from the trader data and an order list taken from the account's
 * selected instruments. Toggles in the expandable adapter change only each item's pending flag.
 * saveSet later copies pending flags into the stored selection, and updateSortListArray makes the
 * order list match the pending flags. The sort adapter is built on the group's order list itself,
 * so changes to that list appear in the adapter.
 */
package com.zenviro.trader.data;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

import java.util.ArrayList;

public class SettingData {
	public static final String TAG = "SettingData";
	public static final String INSTRMENT_ID__KEY = "instrmentIdKey";
	
	private Activity mActivity;
	private MyInsSortAdapter mInsSortAdapter = null;
	private MyInsSetAdapter mInsSetAdapter = null;
	private InstrumentGroup mGroup = null;
	private Account mAccount;
	
	public SettingData(){
	}

	/**
	 * Each call replaces the group and both adapters, discarding any pending toggles.
	 */
	public void setActivity(Activity act) {
		mActivity = act;
		initData();
	}
	
	private void initData() {
		// The account is read once here, so later account changes are not picked up until
		// setActivity runs again.
		mAccount = TraderApplication.getTrader().mTraderData.getAccount();
		mGroup = new InstrumentGroup();
		mGroup.updateSet();
		mInsSetAdapter = new MyInsSetAdapter(mActivity, mGroup);
		mInsSortAdapter = new MyInsSortAdapter(mActivity, mGroup.sortListArray);
	}
	public void resetSelectableInstruments()
	{
		// reSet refills sortListArray in place, and the account receives a copy of it.
		mGroup.reSet();
		mAccount.setSettingInstruments(new ArrayList<InstrumentSelectableItem>(mGroup.sortListArray));
	}
	//获取用户名完整信息
	public String getAccountName()
	{
		return mAccount.Name;
	}
	
	//判断是否选择品种
	public boolean getIsAnyInsSelected() {
		// Returns false when no account is loaded or it has no selected instruments.
		if (null != mAccount
				&& mAccount.getSelectedInstrumentList().size() > 0) {
			return true;
		}
		return false;
	}
	
	public InstrumentGroup getInstrumentGroup() {
		return mGroup;
	}
	
	public MyInsSetAdapter getMyInsSetAdapter() {
		return mInsSetAdapter;
	}
	
	public MyInsSortAdapter getMyInsSortAdapter() {
		return mInsSortAdapter;
	}
	
	/**
	 * groupName[i] is the title for the row of items child[i], so the two arrays are expected to
	 * have the same length.
	 */
	public class InstrumentGroup {
		public String[] groupName;
		public InstrumentSelectableItem[][] child;
		
		public ArrayList<InstrumentSelectableItem> sortListArray;
		/**
		 * The order list starts empty; initData fills it by calling updateSet right after
		 * construction.
		 */
		public InstrumentGroup(){
			 groupName = InstrumentSelectableItem.getGroupsNames();
			 child = TraderApplication.getTrader().getTraderData().getGroupInstruments(false);
			 sortListArray = new    ArrayList<InstrumentSelectableItem>();
			 Log.d(TAG, "InstrumentGroup()");
		}
		
		/**
		 * Reloads the groups by passing true to getGroupInstruments, resets the pending flags,
		 * then adds pending items not already in the order list.
		 */
		public  void reSet(){
			groupName = InstrumentSelectableItem.getGroupsNames();
			child = TraderApplication.getTrader().getTraderData().getGroupInstruments(true);
			updateSet();
			updateSortListArray();
		}
		
		/**
		 * Copies each item's stored selection into its pending flag, discarding unsaved toggles.
		 * It then rebuilds the order list in the account's own order.
		 */
		public void updateSet(){
			synchronized (this){
				for (int i = 0; i < child.length; ++i) {
					for (int j = 0; j < child[i].length; ++j) {
	                    InstrumentSelectableItem insSym = child[i][j];
	                    insSym.setSelectForChangeTo(insSym.getIsSelected());
	                }
				}
				sortListArray.clear();
				Account account = TraderApplication.getTrader().getTraderData().getAccount();
				for (int i = 0; i < account.getSelectedInstrumentList().size(); i++)
					sortListArray.add(account.getSelectedInstrumentList().get(i));
			}
			Log.d(TAG, "InstrumentGroup()");
		}
		/**
		 * Commits the pending flag of every instrument as its stored selection.
		 */
		public void saveSet(){
			synchronized (this){
				for (int i = 0; i < child.length; ++i) {
					for (int j = 0; j < child[i].length; ++j) {
	                    InstrumentSelectableItem insSym = child[i][j];
	                    insSym.SetIsSelect(insSym.isSelectForChangeTo());
	                }
				}
			}
		}
		
		/**
		 * Keeps existing entries in place, appends newly pending items by Id in group order, and
		 * removes items whose pending flag is off. For example, [A, B] with A turned off and C
		 * turned on becomes [B, C].
		 */
		public void updateSortListArray() {
			synchronized (this){
				for (int i = 0; i < child.length; ++i) {
					for (int j = 0; j < child[i].length; ++j) {
	                    InstrumentSelectableItem insSym = child[i][j];
	                    if(insSym.isSelectForChangeTo()){
		                    boolean isFind = false;
		                    for(int k = 0; k < sortListArray.size(); k ++){
		    					InstrumentSelectableItem insItem = sortListArray.get(k);
		    					if(insItem.Id.equals(insSym.Id)){
		    						isFind = true;
		    						break;
		    					}
		    				}
							if (!isFind) {
								sortListArray.add(insSym);
							}
	                    }else{
	                    	for(int k = 0; k < sortListArray.size(); k ++){
		    					InstrumentSelectableItem insItem = sortListArray.get(k);
		    					if(insItem.Id.equals(insSym.Id)){
		                    		sortListArray.remove(insItem);
		    					}
	                    	}
	                    }
	                }
				}
			}
		}
	}
	

	/**
	 * Shows each instrument group as a header and each instrument as a row with a toggle bound to
	 * its pending flag.
	 */
	public class MyInsSetAdapter extends BaseExpandableListAdapter {
        Context context;
        InstrumentGroup mGroup;
        
        public MyInsSetAdapter(Context context, InstrumentGroup group) {
            this.context = context;
            mGroup = group;
        }


        @Override
        public InstrumentSelectableItem getChild(int groupPosition, int childPosition) {
            return mGroup.child[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Cached child views kept in the row's tag so recycled rows skip findViewById.
         */
        class ChildHolder
        {
            public TextView textView;
            public TextView active;
            public ToggleButton checkViw;
        }
        
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            final InstrumentSelectableItem insSymbol = getChild(groupPosition, childPosition);
            // True only when account settings exist and this is not the first login;
            // getRequsetShow uses it to decide whether an item is required.
            boolean isAccountPrepared = false;
            if(mAccount != null && mAccount.Settings != null){
            	if(!mAccount.Settings.getFirstLoginSetting()){
            		isAccountPrepared = true;
            	}else{
            		isAccountPrepared = false;
            	}
            }
            // A new row inflates the layout and attaches the listener once. The listener reads its
            // item from the button tag, so it follows whichever item the row currently shows.
            if (convertView == null) {
            	convertView = LayoutInflater.from(context).inflate(
						R.layout.item_list_set_inschild, null);
				TextView tv = (TextView) convertView
						.findViewById(R.id.title_view);
				tv.setText(insSymbol.Name);

				TextView tv2 = (TextView) convertView
						.findViewById(R.id.text_active);
				tv2.setVisibility(insSymbol.getRequsetShow(isAccountPrepared) ? View.VISIBLE
						: View.GONE);

				ToggleButton checkViw = (ToggleButton) convertView.findViewById(R.id.setting_inscheck);
				checkViw.setTag(insSymbol);

				checkViw.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						InstrumentSelectableItem insTag = (InstrumentSelectableItem) buttonView.getTag();
						if (insTag != null) {
							insTag.setSelectForChangeTo(isChecked);
						} else {
							Log.e(TAG, "#onClick null");
						}

					}
				});

				if (insSymbol.getRequsetShow(isAccountPrepared)) {
					// A required instrument is written to both the stored and the pending selection,
					// and its toggle is disabled.
					insSymbol.SetIsSelect(true);
					insSymbol.setSelectForChangeTo(true);
					checkViw.setEnabled(false);
				} else {
					checkViw.setEnabled(true);
				}

				checkViw.setChecked(insSymbol.isSelectForChangeTo());

				ChildHolder childView = new ChildHolder();
				childView.checkViw = checkViw;
				childView.textView = tv;
				childView.active = tv2;

				convertView.setTag(childView);

            } else {
            	ChildHolder childView = (ChildHolder) convertView.getTag();
            	childView.textView.setText(insSymbol.Name);
				childView.active.setVisibility(insSymbol.getRequsetShow(isAccountPrepared) ? View.VISIBLE
						: View.GONE);

				// This follows the same rule as for a new row: a required item is forced on in
				// both flags and its toggle is locked.
				if (insSymbol.getRequsetShow(isAccountPrepared)) {
					insSymbol.SetIsSelect(true);
					insSymbol.setSelectForChangeTo(true);
					childView.checkViw.setEnabled(false);
				} else {
					childView.checkViw.setEnabled(true);
				}

				// The tag must point to the new item before setChecked, because setChecked can
				// fire the listener. The listener then writes the item's own pending value back to
				// it instead of changing the item the row showed before.
				childView.checkViw.setTag(insSymbol);
				childView.checkViw.setChecked(insSymbol.isSelectForChangeTo());
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 for a missing child array or a position beyond it.
            return (mGroup.child != null && groupPosition < mGroup.child.length) ? mGroup.child[groupPosition].length: 0;
        }

        @Override
        public String getGroup(int groupPosition) {
            return mGroup.groupName[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return mGroup.groupName.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The themed background is applied only when a header is inflated; recycled headers keep
         * the background and only their text is updated through the tagged TextView.
         */
        @Override
        public View getGroupView(int groupPositon, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
            	convertView = LayoutInflater.from(context).inflate(
						R.layout.item_list_set_insgroup, null);
				ViewHelper.setViewBgDrawable(convertView,
						MyTheme.getItemTileDrawable());
                TextView tv = (TextView) convertView.findViewById(R.id.title_view);
                tv.setText(getGroup(groupPositon));
                convertView.setTag(tv);
            } else {
                TextView tv = (TextView)convertView.getTag();
                tv.setText(getGroup(groupPositon));
            }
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
	
	/**
	 * Flat list of instrument names in the user's chosen order.
	 */
	public class MyInsSortAdapter extends ArrayAdapter<InstrumentSelectableItem> {

		private final ArrayList<InstrumentSelectableItem> mList;

		MyInsSortAdapter(Context context,
				ArrayList<InstrumentSelectableItem> list) {
			// ArrayAdapter keeps a reference to this list, so mList and the adapter share the
			// group's sortListArray.
			super(context, R.layout.item_list_set_inssort, R.id.title_view,
					list);
			mList = list;
		}
		/**
		 * Returns the shared list itself, so changing it changes what the adapter shows.
		 */
		public ArrayList<InstrumentSelectableItem> getList(){
			return mList;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; only the title text is replaced below.
			if (convertView == null) {
				LayoutInflater inflater = mActivity.getLayoutInflater();
				convertView = inflater.inflate(R.layout.item_list_set_inssort,
						parent, false);
			}
			TextView label = (TextView) convertView.findViewById(R.id.title_view);		   
			label.setText(mList.get(position).Name);		
			return convertView;
		}
	}
}
