/*
 * Hosts a fragment that lists physical inventory orders in an expandable list grouped by
 * instrument, and turns the orders checked in one group into either a close order or a delivery
 * request. The fragment takes its data from the trader's shared physical order manager. It builds
 * the adapter once the view is created, and refreshes it on resume and whenever message 10002 or
 * 10014 arrives. Checked flags are kept on PhysicalOrder objects: the close and delivery handlers
 * test them in the adapter's checked group, and onStop clears the flag on every inventory of the
 * account.
 */
package com.zenviro.trader.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.DetailOpenItem;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.PhysicalOrderGroup;
import com.zenviro.trader.data.PhysicalOrderManager;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Order;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.widget.MyToast;

import java.math.BigDecimal;

/**
 * Container activity whose only work is to attach the inventory fragment, passing the launching
 * intent's extras to it as arguments.
 */
public class ListPhyInvetoryActivity extends BaseFragmentActivity{
	private static final String TAG="ListPhyInveryActivity";
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.fragment_contain);
		GroupInvetoryFragment newFragment = GroupInvetoryFragment.newInstance(getIntent().getExtras());
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction tx = manager.beginTransaction();
		// On recreation the fragment manager restores the earlier fragment itself, so adding only
		// on a fresh start keeps a single copy in the container.
		if (savedInstanceState == null) tx.add(R.id.fragment_container, newFragment);
		tx.commit();
	}
	
/**
 * Also acts as the multiple-close and physical-delivery listener; in the non-default style its own
 * buttons call these handlers directly.
 */
public static class GroupInvetoryFragment extends BaseMsgFragment implements MenuTraderController.IMultipleCloseListener, MenuTraderController.IPhysicalDeliveryListener{
		
		FragmentActivity mActivity=null;
		View mView = null;
		ExpandableListView mExpandableListView = null;
		PhysicalOrderManager mPhysicalOrderManager = null;
		PhysicalOrderManager.InventoryGroupAdapter mInventoryGroupAdapter = null;
		
		public static GroupInvetoryFragment newInstance(Bundle args) {
			GroupInvetoryFragment fragment = new GroupInvetoryFragment();
			fragment.setArguments(args);
			return fragment;
		}
		
		 @Override
		 public void onCreate(Bundle savedInstanceState)
		 {
		 	Log.i(TAG, "GroupInvetoryFragment-->onCreate");
			super.onCreate(savedInstanceState);					
			// The fragment lifecycle runs this before onCreateView, so prepareView can rely on the
			// manager and activity set here.
			initData();
		 }
		 @Override
		 public void onResume()
		 {
		 	Log.i(TAG, "GroupInvetoryFragment-->onResume");
		 	super.onResume();
		 	// Rebuilds the adapter data each time the screen returns to the foreground, so it
		 	// picks up changes made while it was hidden.
		 	updatePhyOrderList();		
		 }
		 
		 @Override
		 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 	Log.i(TAG, "GroupInvetoryFragment-->onCreateView");
		 	mView = inflater.inflate(TraderSetting.IsDefaultStyle() ? R.layout.fragment_physical_invetory : R.layout.fragment_physical_invetory_style1, container, false);
			prepareView();
			return mView;
		 }
		 
		 private void initData() {
			 mActivity = getActivity();
			 mPhysicalOrderManager = TraderApplication.getTrader().getTraderData().getPhysicalOrderManager();
		 }
		 
		private void prepareView() {			
			MyTheme.setMainBg(mView);
			View list_normal_lbar = mView.findViewById(R.id.list_normal_bar);
			ViewHelper.setViewBgDrawable(list_normal_lbar, MyTheme.getItemTileDrawable());
			
			mExpandableListView = (ExpandableListView)(mView.findViewById(R.id.expandableListView1));
						
			// The manager is set up for instruments and its inventory data is built before the
			// adapter is requested, because the adapter is created over that data.
			mPhysicalOrderManager.initForInstruemnt();
			mPhysicalOrderManager.initInventoryData();
			mInventoryGroupAdapter = mPhysicalOrderManager.getInventoryGroupAdapter(mActivity);
			ViewHelper.addBlankFootView(mActivity, mExpandableListView);
			mExpandableListView.setAdapter(mInventoryGroupAdapter);
						
			mExpandableListView.setOnGroupExpandListener(new OnGroupExpandListener(){
				@Override
				public void onGroupExpand(int groupPosition) {
					// Records the expanded state on the group at the same index, so the manager's
					// group list order must match the adapter's group positions.
					mPhysicalOrderManager.getmInventoryGroupList().get(groupPosition).setExpanded(true);
				}
			});		
			mExpandableListView.setOnGroupCollapseListener(new OnGroupCollapseListener(){
				@Override
				public void onGroupCollapse(int groupPosition) {
					mPhysicalOrderManager.getmInventoryGroupList().get(groupPosition).setExpanded(false);
				}
			});
			
			mExpandableListView.setOnChildClickListener(new OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// The child is the open order behind the tapped row. It is wrapped in a
					// DetailOpenItem and handed to the detail screen, and returning true marks the
					// click as handled.
					Order openOrder = mInventoryGroupAdapter.getChild(groupPosition, childPosition);
					DetailOpenItem detailOpenItem = new DetailOpenItem();
					detailOpenItem.setListData(openOrder);
					TraderApplication.getTrader().getActCtl().startAct(detailOpenItem, mActivity, DetailOpenActivity.class);
					return true;
				}
			});
			
			// Close and delivery buttons are wired only for the non-default layout chosen in
			// onCreateView.
			if (!TraderSetting.IsDefaultStyle())
			{
				Button button_close = (Button) mView.findViewById(R.id.button_close);
				button_close.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						onMultipleCloseOrderClick();
					}				
				});
				
				Button button_delivery = (Button) mView.findViewById(R.id.button_delivery);
				button_delivery.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						onMultipleDeliveryClick();
					}
				});
			}
		}
		
		@Override
		public void onStop()
		{
			super.onStop();
			// Clears the checked flag on every inventory of the account on leaving, so selections
			// start empty next time.
			setPhyOrderListCheckValue(false);
		}
		@Override
		public void onDestroy()
		{
			super.onDestroy();
		}
		private void updatePhyOrderList()
		{					
			// The adapter is null until prepareView has run, so a refresh requested earlier, for
			// example by a message, is skipped.
			if (mInventoryGroupAdapter!=null)
			{
				mPhysicalOrderManager.updateInventoryGroupAdapterData();
				mInventoryGroupAdapter.notifyDataSetChanged();
				Log.d(TAG, "updatePhyOrderList");
			}
		}
				
		private void setPhyOrderListCheckValue(boolean value)
		{
			Account account = TraderApplication.getTrader().getAccount();
			if (account!=null)
			{	
				// Locks the account while walking its inventory map, so other code that
				// synchronises on the account cannot change the map mid-loop.
				synchronized(account)
				{
					for (PhysicalOrder phyOrder : account.getPhysicalInventories().values()) {
						phyOrder.setIsChecked(value);
		            }
				}
			}
		}
		
		private final String _handlerCallBackKey= "GroupInvetoryFragmentCallBackKey";	
		/**
		 * Registered under the key above. Both subscribed codes trigger the same list refresh, and
		 * any exception is logged and swallowed so it does not escape message dispatch.
		 */
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey)
		{
			@Override
			public void handleMessage(Message msg) {
				try
				{
					Log.d("AccountStateFragment", " handleBaseMessage what =  " + msg.what);
					switch (msg.what)
					{
						case 10002:
						case 10014:
							updatePhyOrderList();
							break;
						default:
							break;
					}
				}
			    catch (Exception e){
			    	Log.d("AccountStateFragment", "handleBaseMessage  ", e);
			    }
			}		 
		};
		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}
		@Override
		public Integer[] getMyMessageWhats() {
			// Codes this fragment subscribes to; they must stay in step with the cases in the
			// handler above.
			return new Integer[] { 
					10002,
					10014,
			};
		}

		@Override
		public void onMultipleCloseOrderClick() {
			// Null when no group is checked, which leads to the empty-list toast at the end.
			PhysicalOrderGroup group = mInventoryGroupAdapter.getCheckedGroup();
			
			if (group != null)
			{	
				boolean closeEnable = false;
				// At least one order in the group must be both checked and closable; the loop
				// stops at the first such order.
				for(int index = 0 ; index < group.getPhysicalOrders().size(); ++index) {
					PhysicalOrder phyOrder = group.getPhysicalOrder(index);
					if (phyOrder.isChecked()&&phyOrder.isCloseAble())
					{
						closeEnable = true;
						break;
					}
				}
				
				if (!closeEnable)
				{
					MyToast.makeTextWithIcon(mActivity, R.string.closeListIsEmpty, Toast.LENGTH_LONG).show();
				}
				else
				{	
					MakeOrder newOrder = new MakeOrder(group.getInstrument());
					newOrder.closeOrders.setNormalPlaceOrder(false);
					String DisableReason = newOrder.getInstrument().getTraderDisableReason();
					// A non-empty disable reason from the instrument blocks the order and is shown
					// to the user instead.
					if (!MyStringHelper.isNullOrEmpty(DisableReason))
					{
						MyToast.makeTextWithIcon(mActivity, DisableReason, Toast.LENGTH_LONG).show();
					}
					else
					{	
						// Links the group's orders to the commit order, so the close lot and close
						// items read below come from this group.
						newOrder.getCommitOrder().setOpenCloseRelations(group);
						if (newOrder.getInstrument().getDQEnableNow())//默认下单类型为 市价DQ
			    		{
			    			newOrder.setOrderType(0);
			    		}
			    		else
			    		{
			    			newOrder.setOrderType(1);//默认下单类型为 限价
			    		}
			    		
						// A close of physical holdings is set up as a sell that does not open a
						// position.
						newOrder.setIsBuy(false);
						newOrder.setIsOpen(false);//平仓
						newOrder.closeOrders.setPairClose(false);
						
						newOrder.closeOrders.setCloseOrderList(newOrder);
						newOrder.closeOrders.setCloseItemList(newOrder.getCommitOrder().openCloseRelations);
				        newOrder.setLot(newOrder.getCommitOrder().getCloseLot());	
				        
				        // A lot of zero or less means nothing in the relations was actually
				        // selected to close.
				        if (newOrder.getIsOpen() || newOrder.getLot().compareTo(BigDecimal.ZERO)<=0)
				        {
				        	 MyToast.makeTextWithIcon(mActivity, R.string.closeListIsEmpty, Toast.LENGTH_LONG).show();
				        	 return ;
				        }
				        
				        // Example: a close lot of 5 against a maximum close lot of 3 is refused,
				        // and the message shows 3 formatted to the instrument's default lot
				        // decimals.
				        if (newOrder.getLot().compareTo(newOrder.getMaxCloseLot())>0)
					    {
					    	String msg = String.format(mActivity.getString(R.string.PlacingOrder_ExceedMaxAllowLot), DecimalHelper.format(newOrder.getMaxCloseLot(), newOrder.getInstrument().getDefLotDecimal()));
				    		MyToast.makeTextWithIcon(mActivity, msg, Toast.LENGTH_LONG).show();
				    		return;
					    }
				        
						// Only an order that passes every check reaches the order entry screen.
						TraderApplication.getTrader().startNewOrderActivity(mActivity, newOrder);
					}
				}
			}
			else
			{
				MyToast.makeTextWithIcon(mActivity, R.string.ListIsEmpty, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onMultipleDeliveryClick() {
			PhysicalOrderGroup group = mInventoryGroupAdapter.getCheckedGroup();
			if (group == null)
			{
				MyToast.makeTextWithIcon(mActivity, R.string.ListIsEmpty, Toast.LENGTH_LONG).show();
			}
			else
			{
				boolean deliveryEnable = false;
				// Delivery needs the instrument to allow it and at least one order that is both
				// checked and delivery-enabled; otherwise the flag stays false and the
				// delivery-empty message is shown.
				if (group.getInstrument().isDeliveryEnable()) 
				{
					for(int index = 0 ; group != null && index < group.getPhysicalOrders().size(); ++index) {
						PhysicalOrder phyOrder = group.getPhysicalOrder(index);
						if (phyOrder.isChecked() && phyOrder.isDeliveryEnable())
						{
							deliveryEnable = true;
							break;
						}
					}
				}
				if (deliveryEnable)
				{
					// The dialog is opened for the group's instrument as a whole, and the third
					// argument is passed as null.
					DeliveryActivity.showDialog(mActivity, group.getInstrument(),null);
				}
				else
				{
					Toast.makeText(mActivity,R.string.deliveryListIsEmpty,Toast.LENGTH_LONG).show();
				}
				
			}
		}	
     }
}
