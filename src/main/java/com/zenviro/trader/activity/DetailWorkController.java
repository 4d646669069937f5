/*
 * Shows the details of one working order in a list whose footer holds Modify, Cancel and Clear
 * buttons, and carries out the chosen action. InitView shows each button only when
 * getOrderCommendEnbale allows it for the account, order type and phase, and a click is routed by
 * the button's tag. Cancel and clear put a request in the shared mWorkInfo field and run it on a
 * WorkOrderTask. That task's listener disables the buttons while it runs and closes the dialog or
 * activity on success. Modify instead stores a snapshot of the order and opens WorkmodifyActivity.
 * setDFragment must be called before setTitle, and before doFinish can close anything on pad
 * layouts.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.DetailWorkItem;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkOrderInfo;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;

public class DetailWorkController {
	private Activity mActivity;
	private DialogFragment mFragment;
	private View mView;
	private DetailWorkItem detailWorkItem;
	private WorkingOrder order;	

	
	public DetailWorkController(View view, Activity activity, DetailWorkItem detaiWorkItem) {
		this.mActivity = activity;
		this.mView = view;
		this.detailWorkItem = detaiWorkItem;
		// The item's order must be a WorkingOrder, or this cast throws ClassCastException.
		this.order = (WorkingOrder)detaiWorkItem.getOrder();
	}
	
	public DialogFragment getDFragment() { return mFragment; }
	public void setDFragment(DialogFragment dFragment) { mFragment = dFragment; }
	
	/**
	 * Does nothing until a fragment is set. A null TradeOption gives the generic working-order
	 * title, Invalid gives Market or Spot by placing type, Better gives Limit, and any other
	 * option gives Stop.
	 */
	public void setTitle() {
		if ( mFragment != null) {
			Dialog dialog = mFragment.getDialog();
			if (order.TradeOption != null) {
				if (order.TradeOption.equals(TraderEnums.TradeOptionType.Invalid)){
					dialog.setTitle(order.PlacingType == TraderEnums.OrderType.Market ? R.string.Market : R.string.OrderType_Spot);
				}
				else if (order.TradeOption.equals(TraderEnums.TradeOptionType.Better)) {
					dialog.setTitle(R.string.OrderType_Limit);
				}
				else {
					dialog.setTitle(R.string.OrderType_Stop);
				}
			}
			else {
				dialog.setTitle(R.string._workingOrdersDiv__titleText);
			}
		}
	}
	
	public void InitView() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		ListView listView = (ListView) mView.findViewById(R.id.listview_detail);
		// Inflating against the list with attachToRoot false gives the footer list layout
		// parameters without attaching it, since addFooterView adds it.
		View footerView = inflater.inflate(R.layout.layout_footerview_detailwork, listView, false);
		ViewHelper.setListView(listView, 0);
		// On older Android versions a footer can only be added before setAdapter, so this order
		// matters.
		listView.addFooterView(footerView);
		listView.setAdapter(detailWorkItem.getAdapterInstance(mActivity));

		View.OnClickListener btnOnClickListener = new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The tag set below picks the command. Buttons left GONE get no tag and no
				// listener.
				onCommendClick(v, (String)v.getTag());
			}
		};
		boolean bEnable = false;

		// The codes passed are 2 for modify, 1 for cancel and 0 for clear.
		btnModify = (Button) footerView.findViewById(R.id.button_modify);
		bEnable = getOrderCommendEnbale(2);
		if (bEnable) {
			btnModify.setVisibility(View.VISIBLE);
			btnModify.setTag("modify");
			btnModify.setOnClickListener(btnOnClickListener);
		}
		else {
			btnModify.setVisibility(View.GONE);
		}
		
		btnCancel = (Button) footerView.findViewById(R.id.button_cancel);
		bEnable = getOrderCommendEnbale(1);
		if (bEnable) {
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setTag("cancel");
			btnCancel.setOnClickListener(btnOnClickListener);
		}
		else {
			btnCancel.setVisibility(View.GONE);
		}		

		btnClear = (Button) footerView.findViewById(R.id.button_clear);
		bEnable = getOrderCommendEnbale(0);
		if (bEnable) {
			btnClear.setVisibility(View.VISIBLE);
			btnClear.setTag("clear");
			btnClear.setOnClickListener(btnOnClickListener);
		}
		else {
			btnClear.setVisibility(View.GONE);
		}		
	}
	
	private Button btnCancel;
	private Button btnClear;
	private Button btnModify;
	// 0:clear; 1: cancel; 2: modify
	private boolean getOrderCommendEnbale(int type) {
		boolean bRet = false;
		if (TraderApplication.getTrader().getTraderData().getAccount().Settings.isTradingAllowed() &&
				!TraderApplication.getTrader().getTraderData().getAccount().Settings.isAccountExpired() ) {
			if (type == 0) {
				if (order.getOrderType() == TraderEnums.OrderType.SpotTrade
						&& (order.getPhase() == TraderEnums.Phase.Canceled || order._Phase == TraderEnums.Phase.Executed)) {
					bRet = true;
				}
				else if (order.getPhase() != null &&
						(order.getPhase().equals(TraderEnums.Phase.Executed) 
						|| order.getPhase().equals(TraderEnums.Phase.Completed)
						|| order.getPhase().equals(TraderEnums.Phase.Canceled))) {
					bRet = true;
				}		
			}
			else if (type == 1) {
				if (order.getOrderType() != TraderEnums.OrderType.SpotTrade) {
					if (order.getPhase() != null &&
							(order.getPhase().equals(TraderEnums.Phase.Placing) 
							|| order.getPhase().equals(TraderEnums.Phase.Placed))) {
						bRet = true;
					}
				}
			}
			else {
				Instrument ins = null;
				boolean bModifyEnable = false;
				// A failed lookup, including a null instrument that throws on the flag calls, is
				// logged and leaves bModifyEnable false, so modify stays hidden.
				try {
					ins = TraderApplication.getTrader().mTraderData.getAccount().getInstrumentById(order.InstrumentId);
					if (ins.getTraderEnable() && ins.getModifyOrderEnable()) {
						bModifyEnable = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!bModifyEnable) {
					return bRet;
				}
				
				if (order.getOrderType() != TraderEnums.OrderType.SpotTrade) {
					if (order.getPhase() != null &&
							order.getPhase() == TraderEnums.Phase.Placed) {
						bRet = true;
						if (bRet && order.isOCO()) {
							// IsOpen picks the new-position OCO flag; otherwise the close-position
							// flag is used.
							bRet = order.IsOpen ? ins.getNewOCOEnable() : ins.getCloseOCOEnable();
						}
						
						// An order that is both OCO and if-done must pass both instrument checks.
						if (bRet && order.isIfDone()) {
							bRet = ins.getIfDoneEnable();
						}
					}
				}
			}
		}
		return bRet;
	}
	
	private WorkOrderInfo mWorkInfo;
	/**
	 * A tag other than the three set in InitView does nothing.
	 */
	private void onCommendClick(View v, String commend) {
		if ( commend.equals("cancel") ) {
			doCancel();
		}
		else if ( commend.equals("clear") ) {
			doClear();
		}
		else if ( commend.equals("modify") ) {		
			doModify();
		}
	}
	
	/**
	 * The order id and transaction id identify the order to the server, and prepareTask replaces
	 * any task still running.
	 */
	private void doCancel() {
		mWorkInfo = new WorkOrderInfo();
		mWorkInfo.WorkId = order.Id;
		mWorkInfo.TranId = order.TransactionId;
		// WorkOrderTask treats any type other than "Clear" as a cancel.
		mWorkInfo.type = "Cancel";
		prepareTask();
		TaskParams params = new TaskParams();		
		mTask.execute(params);
	}
	
	private void doClear() {
		mWorkInfo = new WorkOrderInfo();
		mWorkInfo.WorkId = order.Id;
		mWorkInfo.TranId = order.TransactionId;
		mWorkInfo.type = "Clear";
		prepareTask();
		TaskParams params = new TaskParams();		
		mTask.execute(params);
	}
	
	private void doModify() {
		// The snapshot is built from the order and stored in the shared trader data through
		// setOldWork before the modify screen opens.
		WorkmodifyController.WorkModifiy mOldWork = WorkmodifyController.getWorkModifiyInstance(order);
		mOldWork.InitData();
		TraderApplication.getTrader().getTraderData().setOldWork(mOldWork);

		if (TraderSetting.isPadUI()) {
			WorkmodifyActivity.showAsDialog((FragmentActivity) mActivity, mFragment);
		}
		else {
			Intent intent = new Intent(mActivity, WorkmodifyActivity.class);
			// Request code 2 comes back to the host activity's onActivityResult.
			mActivity.startActivityForResult(intent, 2);
		}
	}
	
	/**
	 * On pad layouts only the dialog fragment is dismissed, if one is set; on phones the whole
	 * host activity finishes.
	 */
	private void doFinish() {
		if (TraderSetting.isPadUI()) {
			if (mFragment!=null) {
				mFragment.dismiss();
			}
		}
		else {
			mActivity.finish();
		}
	}
	
	private WorkOrderTask mTask = null;
	private void prepareTask() {
		// A task still running is asked to cancel, interrupting its thread, before a new one
		// replaces it and its listener is attached.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		mTask = new WorkOrderTask();
		mTask.setListener(mTaskListener);
	}
	
	private TaskListener mTaskListener = new TaskAdapter() {
	
		@Override
		public void onPreExecute(GenericTask task) {
			// Disabling all three buttons, even hidden ones, stops a second command while the
			// request is in flight.
			btnClear.setEnabled(false);
			btnCancel.setEnabled(false);
			btnModify.setEnabled(false);
		}
	
		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			
		}
	
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				TaskFeedback.getInstance(1, mActivity).success("");
				doFinish();
			}
			else {
				// Values above 1 are treated as string resource ids. Only a ConnectionException
				// sets this field.
				if (mWorkInfo != null && mWorkInfo.errorCodeResID > 1) {
					// Duration 1 is Toast.LENGTH_LONG.
					Toast.makeText(mActivity, mWorkInfo.errorCodeResID, 1).show();
					// This dealer-confirmation error counts as success and closes the view, though
					// the cancel feedback below still runs.
					if (mWorkInfo.errorCodeResID == R.string.PlacingConfrimation_NeedDealerConfirmCanceling) {
						TaskFeedback.getInstance(1, mActivity).success("");
						doFinish();
					}
				}
				TaskFeedback.getInstance(1, mActivity).cancel();
			}
			// The buttons are re-enabled after any result, even when the view is being closed.
			btnClear.setEnabled(true);
			btnCancel.setEnabled(true);
			btnModify.setEnabled(true);
		}
	
		@Override
		public String getName() {
			return "WorkOrder";
		}
	};
	
	private class WorkOrderTask extends GenericTask {
	
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			publishProgress(mActivity.getString(R.string.ActivateAccount_Submitting));
			try {
				if (mWorkInfo.type.equals("Clear")) {
					(TraderApplication.getTrader()).clearWorkOrder(mWorkInfo);
				}
				else {
					// A cancel for an order already Canceled sends nothing and still reports OK.
					if (order.getPhase() != TraderEnums.Phase.Canceled) {
						(TraderApplication.getTrader()).CancelWorkOrder(mWorkInfo);
					}
				}
			} catch (ConnectionException e) {
				e.printStackTrace();
				// Copies the error message id so onPostExecute can show it.
				if (e.getMessageStringId() > 1 ) {
					mWorkInfo.errorCodeResID = e.getMessageStringId();
				}
				return TaskResult.FAILED;
			}  catch (Exception e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}
}
