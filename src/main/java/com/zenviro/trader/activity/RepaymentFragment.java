/*
 * Runs an instalment payoff through a SampleTask and reports the result both to the user and to an
 * optional OnFinishListener. The task's _doInBackground asks the trader to pay off the given
 * InstalmentPayoffInfo and returns OK only when the payoff flag is set afterwards.
 * onPostExecuteResult then shows either a success dialog or a failure message built from the same
 * info object.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.InstalmentPayoffInfo;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.widget.MyDialogHelper;

public class RepaymentFragment extends BaseDialogFragment   {

	/**
	 * Callback for the end of a payoff attempt; ok is true only on the success branch.
	 */
	public interface OnFinishListener{
		void onFinish(Context activity, boolean ok);
	}
	
	public static void instalmentPayoffAsync(final InstalmentPayoffInfo  instalmentPayoffInfo, final Activity contextActivity ,
			final OnFinishListener _onFinishListener )
	{
		final SampleTask instalmentPayoffTask = new SampleTask(contextActivity){
			@Override
			public void onPostExecuteResult(TaskResult result) {
				
				if (result == TaskResult.OK) {

	
					String msg = contextActivity.getString(R.string.Physical_PrepaymentSuccess);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
					
					builder.setMessage(msg);
					
					// On success the listener runs only when this dialog closes, either through
					// the confirm button or through a cancel such as the back key.
					builder.setNegativeButton(R.string.PlacingConfrimation_Confirm, new android.content.DialogInterface.OnClickListener() {
				
				    @Override
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	if (_onFinishListener != null ){
				    		_onFinishListener.onFinish(contextActivity, true);
				    	}
				    }
					});
					
					android.app.AlertDialog dialog = builder.create();
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							if (_onFinishListener != null ){
					    		_onFinishListener.onFinish(contextActivity, true);
					    	}
						}
					});
					// Outside touches cannot close the dialog, so the listener is reached only
					// through the button or a back-key cancel.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					
					
				} else {
					// getErrorCode holds a string resource id; when present it becomes a suffix
					// such as " (reason)" for the second format argument, otherwise that argument
					// is empty.
					String errorCode ="";
					if  (instalmentPayoffInfo.getErrorCode() != null ){
						errorCode = " (" + contextActivity.getString( instalmentPayoffInfo.getErrorCode() ) + ")";
					}
					String msg = String.format( 
							contextActivity.getString(R.string.RunLog_PrepaymentFailed), 
							instalmentPayoffInfo.getOrder().getUnpaidValueString(),
							errorCode);
					MyDialogHelper.showDialog(contextActivity, msg);
					
					// On failure the listener is told at once, without waiting for the message
					// dialog to close.
					if (_onFinishListener != null ){
						_onFinishListener.onFinish(contextActivity, false);
					}
				}

			}

			@Override
			public void onTaskCancelled() {

			}

			@Override
			protected TaskResult _doInBackground(TaskParams... params) {

				try {
					// Reset first so a true left over from an earlier attempt cannot count as
					// success; an exception skips the check and ends in FAILED.
					instalmentPayoffInfo.setPayoffSuccess( false);
					
					TraderApplication.getTrader().InstalmentPayoff(instalmentPayoffInfo);

					if( instalmentPayoffInfo.isPayoffSuccess() ){
						return TaskResult.OK;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				return TaskResult.FAILED;

			}
		};

		instalmentPayoffTask.executeTask();
	}
		
}
