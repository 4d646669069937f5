/*
 * Lists the trader's working orders and refreshes that list whenever it may have changed.
 * ListWorkActivity hosts a single ListWorkFragment. The fragment binds a ListView to the adapter
 * of the shared WorkingOrderManager and opens a detail screen for a tapped order. The list is
 * rebuilt on resume, after a successful clear, and when message 10004 arrives. Clearing runs in
 * two stages: a direct account call, then a background ClearTask whose listener shows feedback and
 * refreshes the list.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.DetailWorkItem;
import com.zenviro.trader.data.WorkingOrderManager;
import com.zenviro.trader.message.WorkOrderInfo;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;

public class ListWorkActivity extends BaseFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_contain);

		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores it and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			ListWorkFragment newfragment = ListWorkFragment.newInstance(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, newfragment).addToBackStack("ListWorkFragment").commit();
		}
	}

	public ListWorkActivity() {
		
	}

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean ret = true;
	    // Back skips super.onKeyDown and reports the key as unhandled; every other key gets the
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {  
	    	ret =  false;  
	    }else {   
	    	ret = super.onKeyDown(keyCode, event);	
	    }    
	    return ret;  
	}
  
	private static final String TAG = "ListWorkActivity";

	/**
	 * All refresh paths go through mWorkings and mAdapter, which initView sets when the view is
	 * built, so updates before onCreateView do nothing.
	 */
	public static class ListWorkFragment extends BaseMsgFragment implements MenuTraderController.IWorkClear{

		private View _view = null;
		Activity _activity = null;
		WorkingOrderManager.MyWorkingsAdapter mAdapter = null;
		WorkingOrderManager mWorkings = null;
		
		private BaseMessageManager.IMessageReceiver  m_messageReceiver;
		public ListWorkFragment() {
			
		}

		public static ListWorkFragment newInstance(Bundle args) {
			ListWorkFragment f = new ListWorkFragment();
			f.setArguments(args);
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			_activity = getActivity();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// mAdapter stays null until initView runs, so this check skips the refresh if the view
			// was never built.
			if (mAdapter != null ) {
				mWorkings.reSetWorkOrder();
				mWorkings.update();
				mAdapter.notifyDataSetChanged();
				Log.d("MY_TEST_WORK", "onResume updateWorkList");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			_view = inflater.inflate((TraderSetting.IsDefaultStyle()?R.layout.fragment_worklist:R.layout.fragment_worklist_style1), container, false);
			MyTheme.setMainBg(_view);
			initView();
			return _view;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		public void onDestroy(){
			super.onDestroy();
		}
		
		/*
		 * private method begin.
		 */
		
		
		private void updateWorkList(){
			if (mAdapter != null ) {
				// The working orders are reset and recomputed before notifyDataSetChanged, so the
				// ListView redraws from the new data rather than the stale rows.
				mWorkings.reSetWorkOrder();
				mWorkings.update();
				mAdapter.notifyDataSetChanged();
				Log.d("MY_TEST_WORK", "updateWorkList");
			}
		}
		
		private void initView() {
			View list_normal_lbar = _view.findViewById(R.id.list_normal_bar);
			ViewHelper.setViewBgDrawable(list_normal_lbar, MyTheme.getItemTileDrawable());
			
			mWorkings = TraderApplication.getTrader().mTraderData.getWorkings();
			mAdapter = mWorkings.getAdapterInstance(_activity);
			
			ListView list = (ListView)_view.findViewById(R.id.listview_worklist);
			ViewHelper.addBlankFootView(_activity, list);
			list.setAdapter(mAdapter);
			// Each tap wraps the order at the tapped position in a DetailWorkItem, which is shown
			// as a dialog on the pad UI and as a separate activity otherwise.
			list.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DetailWorkItem c = new DetailWorkItem();
					c.setListData(mWorkings.getWorkOrder(position));
					if(TraderSetting.isPadUI()){
						DetailWorkActivity.showAsDialog((FragmentActivity)_activity, c);
					}else{
						TraderApplication.getTrader().getActCtl().startAct(c, _activity, DetailWorkActivity.class);
					}
					
				}
			});
			
			list.setDivider(TraderFunc.getResDrawable(_activity, R.drawable.transparent));
			list.setDividerHeight((0));
			// The clear button appears only in the non-default style layout; the default layout
			// leaves it hidden.
			if (!TraderSetting.IsDefaultStyle()) {
				Button button_clear = (Button) _view.findViewById(R.id.button_clear);
				button_clear.setVisibility(View.VISIBLE);
				button_clear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doClear();
					}
				});
			}
			// This fills the list as soon as the view is built, without waiting for onResume.
			updateWorkList();
		}

		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}
		
		@Override
		public Integer[] getMyMessageWhats() {
			// The base fragment registers these codes, and only 10004 reaches _handlerCallBack,
			// which refreshes the list.
			return new Integer[]{10004};
		}
		

		private ClearTask mTask = null;
		private WorkOrderInfo mWorkInfo;
		
		public void doClear() {
			// A failure in the account-level clear is only logged, and the background clear still
			// runs.
			try{
				TraderApplication.getTrader().getAccount().ClearPlacingCancelOrder();
			}
			 catch (Exception ex) {
					Log.e(TAG,"ClearPlacingCancelOrder()", ex);
			}
			mWorkInfo = new WorkOrderInfo();
			// A still-running clear is cancelled, so at most one ClearTask is active and its
			// result drives the feedback.
			if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
			}
			mTask = new ClearTask();
			mTask.setListener(mTaskListener);

			TaskParams params = new TaskParams();
			mTask.execute(params);
		}

		private TaskListener mTaskListener = new TaskAdapter() {
			public void onPostExecute(GenericTask task, TaskResult result) {
				// Only OK refreshes the list; FAILED, including a ConnectionException, only
				// dismisses the feedback.
				if (result == TaskResult.OK) {
					TaskFeedback.getInstance(1, _activity).success("");
					updateWorkList();
				} else {
					TaskFeedback.getInstance(1, _activity).cancel();
				}
			};

			public void onProgressUpdate(GenericTask task, Object param) {
				
			}

			public String getName() {
				return "ClearOrder";
			};
		};
		
		private class ClearTask extends GenericTask {
			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				// Both ConnectionException and any other exception map to FAILED, and only the
				// generic case prints a stack trace.
				publishProgress(_activity.getString(R.string.ActivateAccount_Submitting));
				try {
					if (mWorkInfo != null) {
						TraderApplication.getTrader().clearWorkOrder(mWorkInfo);
					}	
				} catch (ConnectionException e) {
					return TaskResult.FAILED;
				} catch (Exception e) {
					e.printStackTrace();
					return TaskResult.FAILED;
				}
				return TaskResult.OK;
			}
		}
		
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this,_handlerCallBackKey) {
			@Override
			public void handleMessage(Message msg) {
				// Exceptions from the refresh are caught and logged, so a failing update never
				// escapes the message handler.
				try { 
					Log.d(TAG, " handleBaseMessage what =  " + msg.what);
					switch (msg.what) {
						case 10004:
							updateWorkList();
							break; 
					}
				} catch (Exception e) {
					Log.d(TAG, "handleBaseMessage  ", e);
				}
				
			}

		};
		private final static String _handlerCallBackKey = "ListWorkFragmentCallBackKey";

		
		

	}
}
