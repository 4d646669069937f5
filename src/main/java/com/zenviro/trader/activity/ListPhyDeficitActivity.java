/*
 * Shows deficit inventory orders grouped by instrument in an expandable list, and lets the user
 * close checked orders from one group. The activity adds a GroupDeficitFragment built from its
 * intent extras. That fragment reads groups from the shared PhysicalOrderManager and refreshes its
 * adapter on resume and when message 10002 or 10003 arrives. It clears every deficit order's
 * checked flag on stop. A multiple-close click checks the selection and the account, builds a
 * closing MakeOrder, tests its lot against the maximum, and then opens the new-order screen.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.DetailOpenItem;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.PhysicalOrderGroup;
import com.zenviro.trader.data.PhysicalOrderManager;
import com.zenviro.trader.data.StorageGroup;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Order;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.widget.MyToast;

public class ListPhyDeficitActivity extends BaseFragmentActivity {
	/**
	 * Log tag for the order-count mismatch dump written in updatePhyOrderList.
	 */
	public static final String T = "ABCD";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android throws if a window feature is requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_contain);
		
		GroupDeficitFragment newFragment = GroupDeficitFragment.newInstance(this.getIntent().getExtras());
		// The fragment is only added on a fresh start; after recreation the fragment manager
		// restores the earlier one, so adding it again would stack a duplicate.
		if (savedInstanceState == null)
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_container,
							newFragment).commit();
	}
	
	/**
	 * Lists a StorageGroup in a ListView under a separate header row whose columns sit in a
	 * horizontal scroll view.
	 */
	public static class ListStorageFragment  extends Fragment {
		//============List StorageActivity Code Start==============
		private StorageGroup mData;
		private StorageGroup.StorageGroupAdapter mAdapter = null;
		RelativeLayout mHead;
		ListView mListView1;
		private View mView = null;
		private Activity mActivity = null;
		
		public static ListStorageFragment newInstance(Bundle args)
		{
			ListStorageFragment f = new ListStorageFragment();
			f.setArguments(args);
			return f;
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Runs before onCreateView, so mData already exists when prepareView hands it the
			// activity and header.
			prepare();
		}
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			mView = inflater.inflate(R.layout.fragment_storage, container,
					false);
			mActivity = getActivity();
			prepareView();
			return mView;
		}
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		private void prepare() {
			mActivity = getActivity();
			mData = new StorageGroup();
			
		}
		
		/**
		 * The header and the list share one kind of touch listener, so a drag on either one moves
		 * the header's horizontal scroll view. The adapter is taken only after mData.prepare has
		 * received the activity and the header.
		 */
		private void prepareView() {
			mHead = (RelativeLayout) mView.findViewById(R.id.head);
			mHead.setFocusable(true);
			mHead.setClickable(true);
			mHead.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());
			mListView1 = (ListView) mView.findViewById(R.id.listView1);
			mListView1.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());
			mData.prepare(mActivity,mHead);
			mAdapter = mData.getListAdapter();
			mListView1.setAdapter(mAdapter);
		
		}
		
		//============List StorageActivity Code End==============

		class ListViewAndHeadViewTouchLinstener implements View.OnTouchListener {
		
			/**
			 * Returns false so the touched view still handles the event itself, and list scrolling
			 * and clicks keep working. The header's scroll view only receives a copy of the event.
			 */
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
		
				// 当在列头 和 listView控件上touch时，将这个touch的事件分发给 HorizontalScrollView
				HorizontalScrollView headSrcrollView = (HorizontalScrollView) mHead
						.findViewById(R.id.horizontalScrollView1);
				headSrcrollView.onTouchEvent(arg1);
				return false;
			}
		
		}
	}
	
	/**
	 * Expandable list of deficit inventory groups. It subscribes to account messages through
	 * BaseMsgFragment and serves as the listener for the multiple-close action.
	 */
	public static  class GroupDeficitFragment extends  BaseMsgFragment implements MenuTraderController.IMultipleCloseListener {

		View mView = null;
		PhysicalOrderManager mPhysicalOrderManager;
		FragmentActivity mActivity;
		ExpandableListView mExpandableListView;
		PhysicalOrderManager.DeficitInventoryGroupAdapter mListAdapter;
		
		
		public static GroupDeficitFragment newInstance(Bundle args)
		{
			GroupDeficitFragment f = new GroupDeficitFragment();
			f.setArguments(args);
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Sets mActivity and the manager here, so prepareView in onCreateView can use the
			// manager.
			this.initData();
		}
		@Override
		public void onResume() {
			Log.i("GroupDeficitFragment","GroupDeficitFragment-->onResume");
			super.onResume();
			// Refreshes on every resume so that changes made while the screen was hidden are
			// shown. The adapter part is skipped when no view has been built yet.
			this.updatePhyOrderList();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Picks the layout by style. Only the non-default layout gets the close button wired
			// further down.
			mView = inflater.inflate(
					TraderSetting.IsDefaultStyle()?
							R.layout.fragment_physical_deficitinvetory:
								R.layout.fragment_physical_deficitinvetory_style1, container, false);
			this.prepareView();
			return mView;
		}
		
		private void initData()
		{
			mActivity = getActivity();
			mPhysicalOrderManager = TraderApplication.getTrader().getTraderData().getPhysicalOrderManager();
		}
		
		private void prepareView() {
			MyTheme.setMainBg(mView);
			View list_normal_lbar=mView.findViewById(R.id.list_normal_bar);
			ViewHelper.setViewBgDrawable(list_normal_lbar, MyTheme.getItemTileDrawable());
			
			mExpandableListView = (ExpandableListView) mView.findViewById(R.id.expandableListView1);
			// The manager is set up for instruments, then its deficit data is built, and only then
			// is the adapter taken from it.
			mPhysicalOrderManager.initForInstruemnt();
			mPhysicalOrderManager.initDeficitInventoryData();
			mListAdapter =  mPhysicalOrderManager.getDeficitInventoryGroupAdapter(mActivity);
			ViewHelper.addBlankFootView(mActivity, mExpandableListView);
			mExpandableListView.setAdapter(mListAdapter);
	
			//OnGroup
			mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
				public void onGroupExpand(int arg0) {
					// The expand state is stored on the group at the same position in the
					// manager's group list, so that list must follow the adapter's group order.
					// Collapse below relies on the same rule.
					PhysicalOrderGroup group = ((PhysicalOrderGroup) mPhysicalOrderManager.getmDeficitInventoryGroupList().get(arg0));
					group.setExpanded(true);
				}
			});
			
			mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				
				@Override
				public void onGroupCollapse(int arg0) {
					PhysicalOrderGroup group1 = ((PhysicalOrderGroup) mPhysicalOrderManager.getmDeficitInventoryGroupList().get(arg0));
					group1.setExpanded(false);
				}
			});
			
			mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// The tapped order is wrapped in a DetailOpenItem and opened in
					// DetailOpenActivity. Returning true marks the click as consumed.
					Order openOrder = mListAdapter.getChild(groupPosition,childPosition);
	
					DetailOpenItem c = new DetailOpenItem();
					c.setListData(openOrder);
					TraderApplication.getTrader().getActCtl().startAct(c,mActivity,DetailOpenActivity.class);
					return true;
				}
			});
			
			// In the default style no close button is set up, so the multiple close can't be
			// started from this screen.
			if (!TraderSetting.IsDefaultStyle())
			{
				Button button_close = (Button) mView.findViewById(R.id.button_close);
				button_close.setVisibility(View.VISIBLE);
				button_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMultipleCloseOrderClick();
					}
				});
			}
		}
		@Override
		public void onStop() {
			super.onStop();
			// Clears every checked flag, so selections don't carry over after the user leaves the
			// screen.
			this.setPhyOrderListCheckValue(false);
		}
	
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
	
		
		/**
		 * Reloads the adapter data, then compares each instrument's group size with the account's
		 * deficit list for that instrument. For example, 3 orders in the account but 2 in the
		 * group sets b, and the full lists are dumped. Any exception during the check is printed
		 * and the refresh still stands.
		 */
		private void updatePhyOrderList() {
			if (mListAdapter!=null)
			{
				mPhysicalOrderManager.updateDeficitInventoryGroupAdapterData();
				mListAdapter.notifyDataSetChanged();
				Log.d("MY_TEST","updateWorkList");
			}
			
			try {
				// 当分组中的订单数与账户中的不一致时，输出调试信息
				Account account = TraderApplication.getTrader().getAccount();
				// Set once any instrument's counts differ. The dump then covers every group, not
				// just the ones that differ.
				boolean b = false;
				for (Instrument ins : account.getCopyInstruments())
				{
					if (mPhysicalOrderManager.getDeficitInventoryGroups().get(ins.Id).getPhysicalOrders().size() 
							!= account.getDeficitInventories(ins.Id).size())
					{
						b = true;
					}
				}
	
				if (b)
				{
					TraderLog.d(T, "All DeficitInventory: ");
					for (PhysicalOrder order : account.getDeficitInventories().values()) 
					{
						TraderLog.d(T, "order.InstrumentId=" + order.InstrumentId
								+ "order.code=" + order.Code);
					}
					
					TraderLog.d(T, "All DeficitInventory in Manage: ");
					for (PhysicalOrderGroup pGroup : mPhysicalOrderManager.getDeficitInventoryGroups().values())
					{
						TraderLog.d(T, "group.Ins=" + pGroup.getInstrument().Description);
						
						TraderLog.d(T, "account.getDeficitInventories + " +pGroup.getInstrument().getId()	);
						for (PhysicalOrder order : account.getDeficitInventories(pGroup.getInstrument().getId()))
						{
							TraderLog.d(T, "order.InstrumentId=" + order.InstrumentId
									+ "order.code=" + order.Code);
						}
						
						TraderLog.d(T, "pGroup.getPhysicalOrders() + " );
						for (PhysicalOrder order : pGroup.getPhysicalOrders())
						{
							TraderLog.d(T, "order.InstrumentId=" + order.InstrumentId
									+ "order.code=" + order.Code);
						}
					}
					TraderLog.d(T, "-------------------");
				}

				
			} catch (Exception e) {
				e.printStackTrace();
			}
	
		}
	
	
		
		private void setPhyOrderListCheckValue(boolean checked) {
			Account account = TraderApplication.getTrader().getAccount();
			if (account != null) {
				// Locks the account object, so this loop can't overlap other code that locks the
				// same account.
				synchronized (account) {
					for (PhysicalOrder order : account.getDeficitInventories()
							.values()) {
						order.setIsChecked(checked); 
					}
				}
			}
		}
	
	
    /****************************message manager start*****************************/
	
	private final String _handlerCallBackKey="GroupDeficitFragmentCallBackKey";
	/**
	 * Runs for each message this fragment subscribes to. Both codes trigger the same refresh, and
	 * other codes are ignored. Errors are logged rather than thrown out of the handler.
	 */
	private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack =new BaseMessageManager.MyMessagehandlerCallback(this,_handlerCallBackKey){
			@Override
			public void handleMessage(Message msg) 
			{
				try
				{
					String myselfClassName = "AccountStateFragment";
					Log.d(myselfClassName, " handleBaseMessage what =  "+msg.what);
					switch (msg.what) {
					
					case 10002:
						updatePhyOrderList();
						break;
						
					case 10003:
						updatePhyOrderList();
						break;
						
					
					default:
						break;
					}
				}
				catch(Exception e)
				{
					Log.d("AccountStateFragment", "handleBaseMessage  ",e);
				}
			
			}
		};
		
	
	@Override
	public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
		return _handlerCallBack;
	}

	/**
	 * These codes must match the cases in the handler above; a code left out here never reaches
	 * its case.
	 */
	@Override
	public Integer[] getMyMessageWhats() {
		return new Integer[] {
			10002,
			10003};
	}

	@Override
	public void onMultipleCloseOrderClick() {
		// A null group gives the ListIsEmpty toast. A group with no order that is both checked and
		// closable gives the closeListIsEmpty toast.
		PhysicalOrderGroup group = mListAdapter.getCheckedGroup();
		
		if (group != null)
		{
			// 至少要有一个已勾选且可平仓的订单
			boolean closeEnable = false;
			// Stops at the first order that is both checked and closable. For example, one order
			// checked but not closable plus one closable but unchecked leaves closeEnable false.
			for (int index = 0; index < group.getPhysicalOrders().size(); index++) {
				PhysicalOrder phyOrder = group.getPhysicalOrder(index);
				if ((phyOrder.isChecked())&&(phyOrder.isCloseAble()))
				{
					closeEnable = true;
					break;
				}
			}
			if (closeEnable)
			{
				Account account = TraderApplication.getTrader().getTraderData().getAccount();
				
				// The account checks come before any order is built: first trading allowed, then
				// account expiry, each with its own toast.
				if(!account.Settings.isTradingAllowed())
				{
					MyToast.makeTextWithIcon(mActivity, R.string.DisallowTrade, Toast.LENGTH_LONG).show();
					return;
				}
				if (account.Settings.isAccountExpired()) {
					MyToast.makeTextWithIcon(mActivity, R.string.AccountExpired, Toast.LENGTH_LONG).show();
					return;
				}
				
				MakeOrder newOrder = new MakeOrder(group.getInstrument());
				newOrder.closeOrders.setNormalPlaceOrder(false);
				
				// The relations must be set from the group first. Both setCloseItemList and
				// getCloseLot below read what this call stores.
				newOrder.getCommitOrder().setOpenCloseRelations(group);
	
				String DisableReason = newOrder.getInstrument().getTraderDisableReason();
				// A non-empty disable reason for the instrument is shown as the toast text and
				// stops the close.
				if (!MyStringHelper.isNullOrEmpty(DisableReason)) {
					MyToast.makeTextWithIcon(mActivity, DisableReason,Toast.LENGTH_LONG).show();
					return;
				}
				
				// Order type 0 is used when the instrument's DQ is enabled at this moment;
				// otherwise type 1 is used.
				if (newOrder.getInstrument().getDQEnableNow()) {
					newOrder.setOrderType(0);
				} else {
					newOrder.setOrderType(1);
				}
	
	
				newOrder.closeOrders.setPairClose(false);
				// Marks the order as a buy that closes positions rather than opens one.
				newOrder.setIsBuy(true);
				newOrder.setIsOpen(false);
				
				
				newOrder.closeOrders.setCloseOrderList(newOrder);
				newOrder.closeOrders.setCloseItemList(newOrder.getCommitOrder().openCloseRelations);
				
				
	
				// The lot is the total close lot worked out from the open-close relations.
				newOrder.setLot(newOrder.getCommitOrder().getCloseLot());
				
				// A lot equal to the maximum is allowed. A close lot of 5 against a maximum of 3
				// is rejected, and the toast shows 3 formatted with the instrument's default lot
				// decimals.
				if (newOrder.getLot().compareTo(newOrder.getMaxCloseLot()) > 0) 
				{
					String msg = String.format(mActivity.getString(R.string.PlacingOrder_ExceedMaxAllowLot),
							DecimalHelper.format(newOrder.getMaxCloseLot(),newOrder.getInstrument().getDefLotDecimal()));
					MyToast.makeTextWithIcon(mActivity, msg, Toast.LENGTH_LONG).show();
					return;
				}
				
				// The order is only placed from the new-order screen; this method just hands over
				// the prepared MakeOrder.
				TraderApplication.getTrader().startNewOrderActivity(mActivity, newOrder);
			}
			else
			{
				MyToast.makeTextWithIcon(mActivity, R.string.closeListIsEmpty, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			MyToast.makeTextWithIcon(mActivity, R.string.ListIsEmpty, Toast.LENGTH_LONG).show();
		}
	}
	}
	/*****************************message manager end *********************************/


	}
