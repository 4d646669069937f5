/*
 * Hosts a fragment that shows pending physical delivery requests in an expandable list whose
 * groups are kept expanded. The data and adapter come from the trader's shared physical order
 * manager. prepareView initialises the delivery request data and sets the adapter, and onResume
 * refreshes it and expands every group again. Messages 10002 and 10014 trigger the same refresh
 * without expanding.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.PhysicalOrderManager;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.widget.MyExpandableListView;

public class ListPhyPendingActivity extends BaseFragmentActivity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.fragment_contain);
		// On restore the fragment manager brings back the existing fragment, so returning here
		// avoids adding a duplicate.
		if (savedInstanceState != null) {
			return;
		}
		GroupPendingFragment newFragment = GroupPendingFragment.newInstance(getIntent().getExtras());
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction tx = manager.beginTransaction();
		tx.add(R.id.fragment_container, newFragment);
		tx.commit();
	}
	
	/**
	 * Reads its view and data from the same manager as the inventory screen, but through the
	 * delivery request group list and adapter.
	 */
	public static class GroupPendingFragment extends BaseMsgFragment{
		
		FragmentActivity mActivity=null;
		View mView = null;
		ExpandableListView mExpandableListView = null;
		BaseExpandableListAdapter mExpandableListAdapter = null;
		PhysicalOrderManager mPhysicalOrderManager = null;
		
		public static GroupPendingFragment newInstance(Bundle args) {
			GroupPendingFragment f = new GroupPendingFragment();
			f.setArguments(args);
			return f;
		}
		
		 @Override
		 public void onCreate(Bundle savedInstanceState)
		 {
			super.onCreate(savedInstanceState);					
			initData();
		 }
		 
		 @Override
		 public void onResume()
		 {
		 	Log.i("GroupPendingFragment", "Fragment-->onResume");
		 	super.onResume();
		 	updatePhyOrderList();
		 	// Expands after the refresh so that groups added by the update are opened as well.
		 	expandListView();
		 }
		 
		 @Override
		 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 	mView = inflater.inflate(R.layout.fragment_physical_pendinginvetory, container, false);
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
			
			mExpandableListView.setOnGroupClickListener(new OnGroupClickListener(){
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					// Returning false lets the list carry out its default expand or collapse when
					// a group is tapped.
					return false;
				}   
	        });
			mExpandableListView.setOnGroupExpandListener(new OnGroupExpandListener(){
				@Override
				public void onGroupExpand(int groupPosition) {
					Log.d("DeliveryGroup", "33 groups.OnGroupExpandListener()");
					// Mirrors the expanded state onto the delivery request group at the same
					// index, so the list and adapter positions must agree.
					mPhysicalOrderManager.getDeliveryRequestGroupList().get(groupPosition).setExpanded(true);
				}
			});
			mExpandableListView.setOnGroupCollapseListener(new OnGroupCollapseListener(){
				@Override
				public void onGroupCollapse(int groupPosition) {
					Log.d("DeliveryGroup", "!! groups.OnGroupCollapseListener()");
					mPhysicalOrderManager.getDeliveryRequestGroupList().get(groupPosition).setExpanded(false);
				}
			});
									
			// Instrument setup and delivery request data must exist before the adapter is
			// requested from the manager.
			mPhysicalOrderManager.initForInstruemnt();
			mPhysicalOrderManager.initDeliveryRequestData();
			mExpandableListAdapter = mPhysicalOrderManager.getDeliveryRequestGroupAdapter(mActivity);
			ViewHelper.addBlankFootView(mActivity, mExpandableListView);
						
			mExpandableListView.setAdapter(mExpandableListAdapter);
			// Expands the groups once the adapter is attached; onResume expands them again after
			// each refresh.
			MyExpandableListView.ExpandGroupList(mExpandableListView);
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
		}
		private void updatePhyOrderList()
		{						
			// Null until prepareView has built the adapter, in which case the refresh is skipped.
			if (mExpandableListAdapter!=null)
			{
				mPhysicalOrderManager.updateDeliveryRequestGroupAdapterData();
				mExpandableListAdapter.notifyDataSetChanged();
				Log.d("MY_TEST","updateWorkList");
			}
		}
		
		private void expandListView()
		{
			if(mExpandableListAdapter != null && mExpandableListView != null)
			{
				// Expands each group from index 0 up to the adapter's current group count.
				for (int i = 0; i < mExpandableListAdapter.getGroupCount(); i++) {
					mExpandableListView.expandGroup(i);
				}
			}
		}
		
		private final String _handlerCallBackKey= "GroupPendingFragmentCallBackKey";	
		/**
		 * Registered under the key above. Both subscribed codes refresh the list, and any
		 * exception is logged and swallowed so it does not escape message dispatch.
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
			// Codes this fragment subscribes to; they must match the cases handled above.
			return new Integer[] { 
					10002,
					10014,
			};
		}
     }
}
