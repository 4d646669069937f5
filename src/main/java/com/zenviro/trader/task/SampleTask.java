package com.zenviro.trader.task;

import android.content.Context;

/**
 * A GenericTask that is its own listener: on the UI thread the result goes to onPostExecuteResult
 * and a cancel to onTaskCancelled.
 */
public abstract class SampleTask extends GenericTask {

	protected Context mContext;

	public SampleTask(Context context) {
		mContext = context;
	}

	public abstract void onPostExecuteResult(TaskResult result);

	public abstract void onTaskCancelled();

	public void executeTask() {
		execute(new TaskParams());
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		super.onPostExecute(result);
		onPostExecuteResult(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		onTaskCancelled();
	}
}
