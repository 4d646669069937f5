package com.zenviro.trader.task;

import android.os.AsyncTask;

/**
 * An AsyncTask whose work is _doInBackground and whose UI-thread steps are passed on to its
 * TaskListener, if one is set.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

	private TaskListener mListener = null;
	/**
	 * Whether the user may cancel the task; only recorded, AsyncTask.cancel stays open to the code.
	 */
	private boolean mCancelable = true;

	protected abstract TaskResult _doInBackground(TaskParams... params);

	public void setListener(TaskListener listener) {
		mListener = listener;
	}

	public void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (mListener != null && values.length > 0) {
			mListener.onProgressUpdate(this, values[0]);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		if (mListener != null) {
			mListener.onPostExecute(this, result);
		}
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onCancelled(this);
		}
	}
}
