/*
 * Builds three per-instrument collections for the account (inventory orders, deficit inventory
 * orders and delivery requests) and feeds them to expandable list views. Each collection is a map
 * from instrument id to a group object, created by initForInstruemnt, plus a list holding only the
 * groups that currently have entries, in the account's instrument order. The init methods empty
 * every group and rebuild the list, and the update methods refill the groups from the account and
 * rebuild the list, so the maps must be populated first. Adapters hold these same list objects,
 * which are cleared and refilled in place, so they read the refreshed contents on their next
 * query. The two order adapters allow checked orders in only one group at a time.
 */
package com.zenviro.trader.data;

import android.content.Context;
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
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class PhysicalOrderManager {

	private InventoryGroupAdapter mInventoryGroupAdapter;
	/**
	 * Keyed by instrument id, with a group for every account instrument, including empty ones, so
	 * updates can look groups up without creating them.
	 */
	private final HashMap<UUID, PhysicalOrderGroup> mInventoryOrderGroups;
	/**
	 * Holds only the non-empty groups, ordered as the account's instrument list. This object is
	 * shared with adapters and is cleared and refilled, never replaced.
	 */
	private final List<PhysicalOrderGroup> mInventoryGroupList;
	
	private DeficitInventoryGroupAdapter mDeficitInventoryGroupAdapter;
	private final HashMap<UUID, PhysicalOrderGroup> mDeficitInventoryGroups;
	private final List<PhysicalOrderGroup> mDeficitInventoryGroupList;
	
	private DeliveryRequestGroupAdapter mDeliveryRequestGroupAdapter;
	private final HashMap<UUID, DeliveryRequestGroup> mDeliveryRequestGroups;
	private final List<DeliveryRequestGroup> mDeliveryRequestGroupList;
	
	/**
	 * Captured once in initData. Later resets reread this account's instrument list rather than
	 * fetching the account again.
	 */
	private Account mAccount;
	
	public PhysicalOrderManager(){
		mInventoryOrderGroups = new HashMap<UUID, PhysicalOrderGroup>();
		mInventoryGroupList = new ArrayList<PhysicalOrderGroup>();
		
		mDeficitInventoryGroups = new HashMap<UUID, PhysicalOrderGroup>();
		mDeficitInventoryGroupList = new ArrayList<PhysicalOrderGroup>();
		
		mDeliveryRequestGroups = new HashMap<UUID, DeliveryRequestGroup>();
		mDeliveryRequestGroupList = new ArrayList<DeliveryRequestGroup>();
		
		// The whole build runs in the constructor, so the trader's account must already be
		// available when the manager is created.
		initData();
	}
	
	/**
	 * Order matters: the groups must exist in the maps before any init*Data call, because the
	 * update methods fetch a group per instrument with get and call into it directly.
	 */
	private void initData(){
		mAccount = TraderApplication.getTrader().getAccount();
		initForInstruemnt();
		initDeliveryRequestData();
		initDeficitInventoryData();
		initInventoryData();
	}
	
	/**
	 * Same sequence as initData, but under the manager's lock and without refetching the account.
	 * Use it after the instrument list changes, because every group object is replaced.
	 */
	public void onResetInstrument(){
		synchronized (this) {
			initForInstruemnt();
			initDeliveryRequestData();
			initDeficitInventoryData();
			initInventoryData();
		}
	}
	
	/**
	 * Refills the three lists from the account's current data without recreating groups, so the
	 * group objects stay the same across refreshes.
	 */
	public void updateData(){
		synchronized (this) {
			updateDeliveryRequestGroupAdapterData();
			updateDeficitInventoryGroupAdapterData();
			updateInventoryGroupAdapterData();
		}
	}

	
	/**
	 * Clearing first drops groups of instruments no longer in the account. If two instruments
	 * share an id, only the last group created for that id is kept.
	 */
	public void initForInstruemnt(){
		synchronized (this) {
			mInventoryOrderGroups.clear();
			mDeficitInventoryGroups.clear();
			mDeliveryRequestGroups.clear();		
			PhysicalOrderGroup inventoryGroup;
			PhysicalOrderGroup deficitGroup;
			DeliveryRequestGroup deliveryGroup;
			for(Instrument instruemnt : mAccount.Instruments){
				inventoryGroup = new PhysicalOrderGroup(mAccount,instruemnt.Id);
				mInventoryOrderGroups.put(instruemnt.Id, inventoryGroup);
				deficitGroup = new PhysicalOrderGroup(mAccount,instruemnt.Id);
				mDeficitInventoryGroups.put(instruemnt.Id, deficitGroup);
				deliveryGroup = new DeliveryRequestGroup(mAccount,instruemnt.Id);
				mDeliveryRequestGroups.put(instruemnt.Id, deliveryGroup);
			}
		}
	}
	
	/**
	 * Empties each inventory group before refilling, so the rebuild starts from no orders instead
	 * of merging with earlier contents.
	 */
	public void initInventoryData(){
		synchronized (this) {
			mInventoryGroupList.clear();
			for(PhysicalOrderGroup group : mInventoryOrderGroups.values()){
				group.clearData();
			}
			updateInventoryGroupAdapterData();
        }
	}
	
	/**
	 * Example: with instruments A, B and C where only A and C have inventories, the list becomes
	 * [A, C], so group position 1 means C. This needs initForInstruemnt to have run for the
	 * current instrument list, or get returns null for a new instrument.
	 */
	public void updateInventoryGroupAdapterData(){
		synchronized (this) {
			mInventoryGroupList.clear();
			PhysicalOrderGroup group ;
			Instrument instruemnt;
			for(int index = 0 ; index < mAccount.Instruments.size() ; index++){
				instruemnt = mAccount.Instruments.get(index);
				group = mInventoryOrderGroups.get(instruemnt.Id);
				group.updatePhysicalOrder(mAccount.getPhysicalInventories(instruemnt.Id));
				if(group.getPhysicalOrders().size() > 0)
					mInventoryGroupList.add(group);
	        }
        }
	}
	
	/**
	 * Each call creates a new adapter over the shared list. The adapter reads the checked group
	 * from the orders' own checked flags, which the orders keep.
	 */
	public InventoryGroupAdapter getInventoryGroupAdapter(Context context){
		// The field tracks only the latest adapter. Earlier adapters keep reading the same shared
		// list.
		mInventoryGroupAdapter = new InventoryGroupAdapter(context, mInventoryGroupList);
		return mInventoryGroupAdapter;
	}
	
	/**
	 * Same reset as initInventoryData, applied to the deficit groups.
	 */
	public void initDeficitInventoryData(){
		synchronized (this) {
			mDeficitInventoryGroupList.clear();
			for(PhysicalOrderGroup group : mDeficitInventoryGroups.values()){
				group.clearData();
			}
			updateDeficitInventoryGroupAdapterData();
        }
	}
	
	/**
	 * Same walk as the inventory update, but it fills groups from the account's deficit
	 * inventories and lists only groups with at least one order.
	 */
	public void updateDeficitInventoryGroupAdapterData(){
		synchronized (this) {
			mDeficitInventoryGroupList.clear();
			PhysicalOrderGroup group;
			Instrument instruemnt;
			for(int index = 0 ; index < mAccount.Instruments.size() ; index++){
				instruemnt = mAccount.Instruments.get(index);
				group = mDeficitInventoryGroups.get(instruemnt.Id);
				group.updatePhysicalOrder(mAccount.getDeficitInventories(instruemnt.getId()));
				if(group.getPhysicalOrders().size() > 0)
					mDeficitInventoryGroupList.add(group);
	        }
        }
	}
	
	/**
	 * Wraps the shared deficit list, so the adapter's group positions follow its current order.
	 */
	public DeficitInventoryGroupAdapter getDeficitInventoryGroupAdapter(Context context){
		mDeficitInventoryGroupAdapter = new DeficitInventoryGroupAdapter(context, mDeficitInventoryGroupList);
		return mDeficitInventoryGroupAdapter;
	}
	
	/**
	 * Empties each delivery request group and then rebuilds the visible list from the account.
	 */
	public void initDeliveryRequestData(){
		synchronized (this) {
			mDeliveryRequestGroupList.clear();
			for(DeliveryRequestGroup group : mDeliveryRequestGroups.values()){
				group.clearData();
			}
			updateDeliveryRequestGroupAdapterData();
	    }
	}
	
	/**
	 * Lists only instruments with at least one delivery request, in the account's instrument
	 * order.
	 */
	public void updateDeliveryRequestGroupAdapterData(){
		synchronized (this) {
			mDeliveryRequestGroupList.clear();
			DeliveryRequestGroup group;
			Instrument instruemnt;
			for(int index = 0 ; index < mAccount.Instruments.size() ; index++){
				instruemnt = mAccount.Instruments.get(index);
				group = mDeliveryRequestGroups.get(instruemnt.Id);
				group.updateDeliveryRequest(mAccount.getDeliveryRequests(instruemnt.Id));
				if(group.getDeliveryRequests().size() > 0)
					mDeliveryRequestGroupList.add(group);
	        }
	    }
	}
	
	public DeliveryRequestGroupAdapter getDeliveryRequestGroupAdapter(Context context){
		mDeliveryRequestGroupAdapter = new DeliveryRequestGroupAdapter(context, mDeliveryRequestGroupList);
		return mDeliveryRequestGroupAdapter;
	}

	/**
	 * Returns the live list that the adapters also read, so changes made by the caller show up in
	 * the list views.
	 */
	public List<PhysicalOrderGroup> getmInventoryGroupList() {
    	return mInventoryGroupList;
    }

	public List<PhysicalOrderGroup> getmDeficitInventoryGroupList() {
    	return mDeficitInventoryGroupList;
    }

	public List<DeliveryRequestGroup> getDeliveryRequestGroupList() {
    	return mDeliveryRequestGroupList;
    }

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<UUID, PhysicalOrderGroup> getInventoryOrderGroups() {
    	return mInventoryOrderGroups;
    }

	public HashMap<UUID, PhysicalOrderGroup> getDeficitInventoryGroups() {
    	return mDeficitInventoryGroups;
    }

	public HashMap<UUID, DeliveryRequestGroup> getDeliveryRequestGroups() {
    	return mDeliveryRequestGroups;
    }

	/**
	 * Groups are the manager's non-empty list and children are each group's physical orders.
	 * mCheckGroup is only a cache, recomputed from the orders' checked flags before each use.
	 */
	public static abstract class BasePhyGroupAdapter extends BaseExpandableListAdapter {
		
		/**
		 * -1 means no group has a checked order. Otherwise it is the position of the first group
		 * whose isChecked is true.
		 */
		public int mCheckGroup = -1;
		public Context mContext;
		public List<PhysicalOrderGroup> mPhysicalOrderGroupList;

		public BasePhyGroupAdapter(Context context, List<PhysicalOrderGroup> inventoryGroupList) {
			mContext = context;
			mPhysicalOrderGroupList = inventoryGroupList;
		}
		
		@Override
        public int getGroupCount() {
	        return mPhysicalOrderGroupList.size();
        }

		@Override
        public int getChildrenCount(int groupPosition) {
	        return mPhysicalOrderGroupList.get(groupPosition).getPhysicalOrders().size();
        }

		@Override
        public PhysicalOrderGroup getGroup(int groupPosition) {
	        return mPhysicalOrderGroupList.get(groupPosition);
        }

		@Override
        public PhysicalOrder getChild(int groupPosition, int childPosition) {
	        return mPhysicalOrderGroupList.get(groupPosition).getPhysicalOrder(childPosition);
        }

		@Override
        public long getGroupId(int groupPosition) {
	        // The position goes in the high bits, and children add their position in the low 16
	        // bits. Example: group 2, child 5 gives (2 << 16) + 5 = 131077. Ids stay distinct
	        // while each group has fewer than 65536 children.
	        return (long) groupPosition << 16;
        }

		@Override
        public long getChildId(int groupPosition, int childPosition) {
	        return ((long) groupPosition << 16) + childPosition;
        }

		@Override
        public boolean hasStableIds() {
	        // Ids come from positions, which shift whenever the list is rebuilt, so they are
	        // reported as unstable.
	        return false;
        }
		
		@Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
        }
		
		/**
		 * Returns true when no group is checked, or when groupPosition is the first checked group.
		 * Example: if group 1 holds the checked order, position 1 gives true and positions 0 and 2
		 * give false.
		 */
		public boolean isCheckEnbale(int groupPosition) {
			for(int index = 0 ; index < mPhysicalOrderGroupList.size() ; index++){
				PhysicalOrderGroup group = mPhysicalOrderGroupList.get(index);
				if(group.isChecked()){
					if(groupPosition == index){
						return true;
					}else{
						return false;
					}
				}
			}
			return true;
		}
		
		public List<PhysicalOrderGroup> getInventoryGroupList() {
    		return mPhysicalOrderGroupList;
    	}
		
		/**
		 * Recomputed on every call, so it reflects flag changes made outside the adapter.
		 */
		public int getCheckGroup() {
			syncCheckGroup();
    		return mCheckGroup;
    	}
		
		private void syncCheckGroup(){
			// Resetting before the scan makes an empty list, or one with no checked group, yield
			// -1.
			mCheckGroup = -1;
			for(int index = 0 ; index < mPhysicalOrderGroupList.size() ; index++){
				if(mPhysicalOrderGroupList.get(index).isChecked()){
					mCheckGroup = index;
					break;
				}
			}
		}
		
		/**
		 * The bounds check also covers -1, so null means nothing is checked.
		 */
		public PhysicalOrderGroup getCheckedGroup(){
			syncCheckGroup();
			if(mCheckGroup >= 0 && mCheckGroup < getGroupCount()){
				return mPhysicalOrderGroupList.get(mCheckGroup);
			}
			return null;
		}
		
		/**
		 * Returns true only when a check was accepted. A check is allowed when nothing is checked
		 * or when the order is in the already-checked group, and a check in another group is
		 * refused with the order left unchanged. An uncheck always applies, and it clears
		 * mCheckGroup once its group has nothing checked. Example: group 0 holds the only checked
		 * order, so checking in group 1 returns false; after that order is unchecked, mCheckGroup
		 * becomes -1 and a check in group 1 succeeds.
		 */
		public boolean onCheckChanged(int groupPosition,int childPosition,boolean tempChecked){
			syncCheckGroup();
			boolean ret = false;
			if(tempChecked){
				if(mCheckGroup < 0 || mCheckGroup == groupPosition){
					PhysicalOrderGroup group = mPhysicalOrderGroupList.get(groupPosition);
					group.getPhysicalOrder(childPosition).setIsChecked(true);
					mCheckGroup = groupPosition;
					ret = true;
				}
			}else{
				PhysicalOrderGroup group = mPhysicalOrderGroupList.get(groupPosition);
				group.getPhysicalOrder(childPosition).setIsChecked(false);
				if(mCheckGroup == groupPosition && group.isChecked() == false){
					mCheckGroup = -1;
				}
			}
			return ret;
		}
		
		/**
		 * Finds the group by matching instrument ids and the child position by indexOf, then
		 * applies the same rules by position. If several groups share the instrument id, the last
		 * match wins.
		 */
		public boolean onCheckChanged(PhysicalOrder order,boolean tempChecked){
			int groupPosition = 0, childPosition = 0;
			for(int groupid = 0 ; groupid < getGroupCount() ; groupid++){
				PhysicalOrderGroup group = getGroup(groupid);
				if(order.getInstrumentId().equals(group.getInstrumentID())){
					groupPosition = groupid;
					childPosition = group.getPhysicalOrders().indexOf(order);
				}
			}
			return onCheckChanged(groupPosition, childPosition, tempChecked);
		}
		
	}

	/**
	 * Group rows show quotes, average price and market value. Child rows show each held order with
	 * a selection checkbox.
	 */
	public static class InventoryGroupAdapter extends BasePhyGroupAdapter {

		public InventoryGroupAdapter(Context context, List<PhysicalOrderGroup> inventoryGroupList) {
	        super(context, inventoryGroupList);
        }

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder groupHolder;

			// View-holder reuse: child views are inflated and looked up only when no recycled view
			// is supplied. Otherwise the holder stored in the tag is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_inventory_ordergroup, null);
				ViewHelper.setViewBgDrawable(convertView, MyTheme.getGroupBarDrawable());
				groupHolder = new GroupHolder();
				groupHolder.img = (ImageView) convertView.findViewById(R.id.tag_img);
				groupHolder.instrument = (TextView) convertView.findViewById(R.id.text_instrument);
				groupHolder.priceSell = (TextView) convertView.findViewById(R.id.text_priceBid);
				groupHolder.priceBuy = (TextView) convertView.findViewById(R.id.text_priceAsk);
				groupHolder.avgPrice = (TextView) convertView.findViewById(R.id.text_avgprice);
				groupHolder.marketValue = (TextView) convertView.findViewById(R.id.text_marketvalue);

				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			PhysicalOrderGroup groups = getGroup(groupPosition);
			Instrument instrument = groups.getInstrument();
			Quotation quotation = instrument.getQuotation();

			// The arrow follows the group's own expanded flag, not the isExpanded argument.
			if (!groups.isExpanded()) {
				groupHolder.img.setImageResource(R.drawable.list_indecator_button);
			} else {
				groupHolder.img.setImageResource(R.drawable.list_indecator_button_down);
			}
			String priceSell = "";
			String priceBuy = "";
			// Both prices stay empty strings when there is no quotation. For normal instruments,
			// sell shows the bid and buy shows the ask. Otherwise the sides are swapped, and a buy
			// value of three or more characters is replaced by the quotation's short form.
			if (instrument != null && quotation != null) {
				if (instrument.IsNormal) {
					priceSell = quotation.Bid;
					priceBuy = quotation.Ask;
					if (priceBuy != null && priceBuy.length() >= 3) {
						priceBuy = quotation.getShortSubAsk();
					}
				} else {
					priceSell = quotation.Ask;
					priceBuy = quotation.Bid;
					if (priceBuy != null && priceBuy.length() >= 3) {
						priceBuy = quotation.getShortSubBid();
					}
				}
			}
			groupHolder.instrument.setText(instrument.Description);
			groupHolder.avgPrice.setText(groups.getAvgPriceString());
			groupHolder.priceSell.setText(priceSell);
			groupHolder.priceBuy.setText(priceBuy);
			groupHolder.marketValue.setText(groups.getMarketValueString());
			// The colour depends on whether market value is strictly above zero, so zero gets the
			// same colour as a loss.
			groupHolder.marketValue.setTextColor(MyTheme.getDecimalTextColor(groups.calcMarketValue()
			        .compareTo(BigDecimal.ZERO) > 0));

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
		        ViewGroup parent) {
			ChildHolder childHolder;
			PhysicalOrder physicalOrder = getChild(groupPosition, childPosition);

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_inventory_order, null);
				childHolder = new ChildHolder();
				childHolder.checkbox_select = (CheckBox) convertView.findViewById(R.id.checkbox_select);
				// The listener is attached once per inflated view and reads the order from the
				// checkbox tag, so a recycled row acts on whichever order was bound last.
				childHolder.checkbox_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PhysicalOrder tag = (PhysicalOrder) buttonView.getTag();
						// Comparing against the order's own flag skips the callback fired while
						// binding, where the box already matches the order.
						if (tag != null && isChecked != tag.isChecked()) {
							onCheckChanged(tag, isChecked);
							// Resets the box to the order's actual flag after delegating, so a
							// refused check snaps back to unchecked.
							buttonView.setChecked(tag.isChecked());
						}
					}
				});
				childHolder.text_weight = (TextView) convertView.findViewById(R.id.text_weight);
				childHolder.text_price = (TextView) convertView.findViewById(R.id.text_price);
				childHolder.text_marketvalue = (TextView) convertView.findViewById(R.id.text_marketvalue);
				convertView.setTag(childHolder);
			} else {
				childHolder = (ChildHolder) convertView.getTag();
			}

			// The tag must be set before setChecked, so that any listener call triggered by
			// setChecked sees this order and not the one from an earlier binding.
			childHolder.checkbox_select.setTag(physicalOrder);
			childHolder.checkbox_select.setText(physicalOrder.getExecuteDay());
			childHolder.checkbox_select.setChecked(physicalOrder.isChecked());
			childHolder.text_weight.setText(physicalOrder.getWeightString());
			childHolder.text_price.setText(physicalOrder.Price);
			childHolder.text_marketvalue.setText(physicalOrder.getMarketValueString());
			return convertView;
		}

		private class GroupHolder {
			ImageView img;
			TextView instrument;
			TextView priceSell;
			TextView priceBuy;
			TextView avgPrice;
			TextView marketValue;
		}

		private class ChildHolder {
			CheckBox checkbox_select;
			TextView text_weight;
			TextView text_price;
			TextView text_marketvalue;
		}
	}

	/**
	 * Group rows show quotes, total pledge and floating trade P/L. Child rows show each order's
	 * paid amount and floating P/L.
	 */
	public static class DeficitInventoryGroupAdapter extends BasePhyGroupAdapter {

		public DeficitInventoryGroupAdapter(Context context, List<PhysicalOrderGroup> inventoryGroupList) {
	        super(context, inventoryGroupList);
        }

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder groupHolder;

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_inventory_deficitgroup, null);
				// Shares the group bar background with the inventory rows, but inflates the
				// deficit layout with its own pledge and float fields.
				ViewHelper.setViewBgDrawable(convertView, MyTheme.getGroupBarDrawable());
				groupHolder = new GroupHolder();
				groupHolder.img = (ImageView) convertView.findViewById(R.id.tag_img);
				groupHolder.instrument = (TextView) convertView.findViewById(R.id.text_instrument);
				groupHolder.priceSell = (TextView) convertView.findViewById(R.id.text_priceBid);
				groupHolder.priceBuy = (TextView) convertView.findViewById(R.id.text_priceAsk);
				groupHolder.text_pledge = (TextView) convertView.findViewById(R.id.text_pledge);
				groupHolder.text_float = (TextView) convertView.findViewById(R.id.text_float);

				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			PhysicalOrderGroup groups = getGroup(groupPosition);
			Instrument instrument = groups.getInstrument();
			Quotation quotation = instrument.getQuotation();

			if (!groups.isExpanded()) {
				groupHolder.img.setImageResource(R.drawable.list_indecator_button);
			} else {
				groupHolder.img.setImageResource(R.drawable.list_indecator_button_down);
			}
			String priceSell = "";
			String priceBuy = "";
			// Same bid and ask selection as the inventory group rows, including the short form for
			// the buy side.
			if (instrument != null && quotation != null) {
				if (instrument.IsNormal) {
					priceSell = quotation.Bid;
					priceBuy = quotation.Ask;
					if (priceBuy != null && priceBuy.length() >= 3) {
						priceBuy = quotation.getShortSubAsk();
					}
				} else {
					priceSell = quotation.Ask;
					priceBuy = quotation.Bid;
					if (priceBuy != null && priceBuy.length() >= 3) {
						priceBuy = quotation.getShortSubBid();
					}
				}
			}
			groupHolder.instrument.setText(instrument.Description);
			groupHolder.priceSell.setText(priceSell);
			groupHolder.priceBuy.setText(priceBuy);
			
			groupHolder.text_pledge.setText(groups.getTotlePledgeString());
			// Pledge and float each take the positive colour only when strictly above zero.
			groupHolder.text_pledge.setTextColor(MyTheme.getDecimalTextColor(groups.getTotlePledge().compareTo(BigDecimal.ZERO) > 0));

			groupHolder.text_float.setText(groups.getTradePLFloatString());
			groupHolder.text_float.setTextColor(MyTheme.getDecimalTextColor(groups.getTradePLFloat().compareTo(BigDecimal.ZERO) > 0));

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
		        ViewGroup parent) {
			ChildHolder childHolder;
			PhysicalOrder physicalOrder = getChild(groupPosition, childPosition);

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_inventory_deficit, null);
				childHolder = new ChildHolder();
				childHolder.checkbox_select = (CheckBox) convertView.findViewById(R.id.checkbox_select);

				childHolder.checkbox_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						PhysicalOrder tag = (PhysicalOrder) buttonView.getTag();
						// Skips the callback fired while binding, when the box already matches the
						// order. A refused check is then reset to the order's flag.
						if (tag != null && isChecked != tag.isChecked()) {
							onCheckChanged(tag, isChecked);
							buttonView.setChecked(tag.isChecked());
						}
					}
				});

				childHolder.text_weight = (TextView) convertView.findViewById(R.id.text_weight);
				childHolder.text_price = (TextView) convertView.findViewById(R.id.text_price);
				childHolder.text_paid = (TextView) convertView.findViewById(R.id.text_paid);
				childHolder.text_float = (TextView) convertView.findViewById(R.id.text_float);
				convertView.setTag(childHolder);
			} else {
				childHolder = (ChildHolder) convertView.getTag();
			}

			// Set before setChecked for the same reason as in the inventory rows: the listener
			// must see the order now being bound.
			childHolder.checkbox_select.setTag(physicalOrder);
			childHolder.checkbox_select.setText(physicalOrder.getExecuteDay());
			childHolder.checkbox_select.setChecked(physicalOrder.isChecked());
			childHolder.text_weight.setText(physicalOrder.getWeightString());
			childHolder.text_price.setText(physicalOrder.Price);
			
			childHolder.text_paid.setText(physicalOrder.getPaidString());
			
			childHolder.text_float.setText(physicalOrder.getTradePLFloatString());
			
			return convertView;
		}

		private class GroupHolder {
			ImageView img;
			TextView instrument;
			TextView priceSell;
			TextView priceBuy;
			
			TextView text_pledge;
			TextView text_float;
		}

		private class ChildHolder {
			CheckBox checkbox_select;
			TextView text_weight;
			TextView text_price;
			
			TextView text_paid;
			TextView text_float;
		}
	}
	
}
