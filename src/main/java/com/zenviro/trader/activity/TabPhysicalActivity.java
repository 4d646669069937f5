/*
 * Provides the physical-goods screens: an activity that hosts a menu fragment, and a fragment that
 * lists delivery requests and opens a report for one of them. PhysicalFragmet lists three physical
 * inventory views and starts the matching activity on tap. DeliveryReport picks the account's
 * pending inventories in the approved-to-order-created range, sorts them, and fills
 * DeliveryReportListAdapter with their name and code. Tapping a row builds a report URL for that
 * request, shows it, and saves a log entry describing it.
 */
package com.zenviro.trader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.LogInfo;
import com.zenviro.trader.message.PendingInventory;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TabPhysicalActivity extends BaseFragmentActivity {
	private static final String TAG = "TabPhysicalActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The fragment manager restores an existing fragment when the activity is recreated, so a
        // new menu fragment is added only when the content container is empty.
        if(getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
        	PhysicalFragmet pf = new PhysicalFragmet();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,pf).commit();
        }
	}
	
	/**
	 * Binds each row map's "Name" and "Code" values to the two text views of the delivery report
	 * item layout.
	 */
	public static class DeliveryReportListAdapter extends SimpleAdapter {

		public static final String[] _FROM = new String[] { "Name" ,"Code"};
		public static final int[] _TO = new int[] { R.id.text_item_name,R.id.text_item_code};

		private List<? extends Map<String, ?>> mData;

		private Context mContext;

		@SuppressWarnings("unchecked")
		public DeliveryReportListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mData = (List<Map<String, Object>>) data;
			mContext = context;
		}

		/**
		 * Constructor
		 * 
		 * @param context
		 *            The context.
		 * @param data
		 *            The data.
		 */
		public DeliveryReportListAdapter(Context context,
				List<? extends Map<String, ?>> data) {
			this(context, data, R.layout.item_list_deliveryreport , _FROM, _TO);
		}


		@Override
		public Map<String, Object> getItem(int position) {
			// A position past the end gives null instead of throwing.
			return position < mData.size() ? (Map<String, Object>) mData.get(position) : null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			return view;
		}
	}

	public static class DeliveryReport extends Fragment{
		private FragmentActivity mActivity;

		private Account mAccount;

		/**
		 * Kept in the same order as mData, so a list position maps straight back to its
		 * PendingInventory.
		 */
		private List<PendingInventory> mPendingInventoryList;
		
		private List<Map<String, Object>> mData;

		private DeliveryReportListAdapter mAdapter;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mActivity = getActivity();
			try {
				initData();
			} catch (Exception e) {
				// A failure here is only logged; the fragment still goes on to build its view.
				Log.e(TAG, "DeliveryReport",e);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_deliveryreport,container,false);
			initView(view);
			return view;
		}

		private void initData() {
			mAccount = TraderApplication.getTrader().getAccount();
			mPendingInventoryList = new ArrayList<PendingInventory>();
			mData = new ArrayList<Map<String, Object>>();

			HashMap<UUID, PendingInventory> pendingInventories = mAccount.getPendingInventories();
			
			for(PendingInventory pendingInventory:pendingInventories.values()){
				// Keeps only statuses from Approved to OrderCreated inclusive by comparing
				// ordinals, so the test depends on the declaration order of DeliveryRequestStatus.
				if(pendingInventory.DeliveryStatus.ordinal()>= TraderEnums.DeliveryRequestStatus.Approved.ordinal() && pendingInventory.DeliveryStatus.ordinal()<=TraderEnums.DeliveryRequestStatus.OrderCreated.ordinal()){
					mPendingInventoryList.add(pendingInventory);
				}
			}
			// The list is sorted before the rows are built, so the list order and the adapter
			// order match.
			Collections.sort(mPendingInventoryList,PendingInventory.getComparatorInstance());

			Map<String,Object> map;
			PendingInventory deliveryRequest;
			for(int index = 0;index < mPendingInventoryList.size();index++){
				map = new HashMap<String, Object>();
				deliveryRequest = mPendingInventoryList.get(index);
				// Row keys come from the adapter's _FROM array, keeping them in step with the
				// columns it binds.
				map.put(DeliveryReportListAdapter._FROM[0], deliveryRequest.getInstrument().Description);
				map.put(DeliveryReportListAdapter._FROM[1], deliveryRequest.getCode());
				mData.add(map);
			}
	    }

		private void initView(View view) {
			
			MyTheme.setMainBg(view);
			
			View list_normal_lbar = view.findViewById(R.id.list_normal_bar);
			ViewHelper.setViewBgDrawable(list_normal_lbar,MyTheme.getItemTileDrawable() );
			
			mAdapter = new DeliveryReportListAdapter(mActivity,mData);
			ListView list = (ListView) view.findViewById(R.id.listView1);
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					showPhysicalDelivery(position);
				}
			});
		}

		private void showPhysicalDelivery(int position) {
			// Reads the account's ids and settings while locked on the account object.
			synchronized (mAccount) {
				String report_url = null;
  				try {
  	  				// A report URL from the path settings wins when it is not empty; otherwise the
  	  				// account's own report URL is used.
  	  				if(!TraderFunc.StringIsNullOrEmpty(TraderSetting.getPathSetting().getReportUrl())){
  	  					report_url = TraderSetting.getPathSetting().getFormatReportUrl();
  	 				}
  	 				else {
  	 					report_url = mAccount.Settings.getReportUrl();
  	 				}
  					
  					// Adds six positional query parameters: account id, language, the fixed report
  					// type PhysicalDelivery, user id, company path, and the id of the tapped
  					// request.
  					report_url += String.format("?accountId=%1$s&language=%2$s&reportType=%3$s&userId=%4$s&companyPath=%5$s&deliveryRequestId=%6$s",
  							mAccount.Id, 
  							TraderApplication.getTrader().getLanguageString(),
  							"PhysicalDelivery",
  							mAccount.UserId,
  							mAccount.getSettings().getCompanyPath(),
  							mPendingInventoryList.get(position).getId());
  					
  					TabReportShowActivity.showDialog(mActivity, getString(R.string.Report_PhysicalDelivery), report_url);
		  			// The log entry is built only after the report is shown, and a failure here is
		  			// caught on its own so it is only logged and nothing is retried.
		  			try {
		  				StringBuilder sb = new StringBuilder("PhysicalDelivery:");
		  				// The description joins code, weight and submit time as label＝value pairs
		  				// after the PhysicalDelivery: prefix, using a full-width equals sign.
		  				sb.append(getString(R.string.OrderCode)).append("＝").append(mPendingInventoryList.get(position).getCode());
		  				sb.append(getString(R.string.Physical_Weight)).append("＝").append(mPendingInventoryList.get(position).getWeightString());
		  				sb.append(getString(R.string.SubmitTime)).append("＝").append(mPendingInventoryList.get(position).getSubmitTimeString());
		  				String description = sb.toString();
		  				LogInfo info = new LogInfo(LogInfo.LogCode.PhysicalDelivery,description);
						TraderApplication.getTrader().SaveLog(info);
		  			} catch (Exception e) {
		  				Log.e("TabReport", report_url,e);
		  			}
  				} catch (Exception e) {
  					Log.e("TabReport", report_url,e);
  				}

			}
		}
	}

	public static class PhysicalFragmet extends Fragment{
	    private FragmentActivity mActivity;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mActivity = getActivity();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_physical,container,false);
			initView(view);
			return view;
		}

		private void initView(View view) {
			ListView list = (ListView) view.findViewById(R.id.listView1);
            list.setAdapter(getMyAdapter());
            list.setOnItemClickListener(mListener);
		}
		/**
		 * Positions match the order of the labels in getMyAdapter: 0 opens inventory, 1 opens the
		 * in-process list, 2 opens the deficit list.
		 */
		private AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                switch (position) {
                    case 0:
                    	intent.setClass(mActivity, ListPhyInvetoryActivity.class);
                        break;
                    case 1:
	                	intent.setClass(mActivity, ListPhyPendingActivity.class);
	                    break;
                    case 2:
                    	intent.setClass(mActivity, ListPhyDeficitActivity.class);
	                    break;
                    default:
                        break;
                }
                // The adapter holds exactly three labels, so only positions 0 to 2 can reach this
                // call.
                mActivity.startActivity(intent);
            }
        };

        private MyAdapter<String> getMyAdapter() {
        	// This order must stay in step with the switch in mListener.
        	String[] strs = new String[] {
                    mActivity.getString(R.string.Physical_Inventory),
                    mActivity.getString(R.string.Physical_InventoryInProcess),
                    mActivity.getString(R.string.Physical_InventoryDeficit)

            };
            return new MyAdapter<String>(getActivity(), R.layout.layout_physical_title, strs);
        }

        /**
         * Adds nothing to ArrayAdapter; each label is shown through the given item layout.
         */
        class MyAdapter<T> extends ArrayAdapter<T> {

            public MyAdapter(Context context, int textViewResourceId,T[] objects) {
                super(context, textViewResourceId, objects);
            }
        }


	}
	
}
