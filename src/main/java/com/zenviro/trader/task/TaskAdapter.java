package com.zenviro.trader.task;

/**
 * A TaskListener that ignores the start, progress and cancel of a task; subclasses give the name
 * and handle the result.
 */
public abstract class TaskAdapter implements TaskListener {

	@Override
	public void onPreExecute(GenericTask task) {
	}

	@Override
	public void onProgressUpdate(GenericTask task, Object param) {
	}

	@Override
	public void onCancelled(GenericTask task) {
	}
}
