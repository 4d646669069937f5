package com.zenviro.trader.task;

/**
 * Interface definition for a callback to be invoked when a {@link GenericTask}
 * event is raised.
 * 
 */
public interface TaskListener {

	/**
	 * A unique identifier for this listener.
	 * 
	 * @return A string with the unique name of this listener.
	 */
	public String getName();

	/**
	 * Called before the execution of a task.
	 * <p>
	 * Runs in the UI thread.
	 * 
	 * @param task
	 */
	public void onPreExecute(GenericTask task);

	/**
	 * Called when the progress of a task is updated.
	 * <p>
	 * Runs in the UI thread.
	 * 
	 * @param task
	 * @param param
	 */
	public void onProgressUpdate(GenericTask task, Object param);

	/**
	 * Called when the task is finished execution.
	 * <p>
	 * Runs in the UI thread.
	 * 
	 * @param task
	 * 			The task on post execution.
	 * @param result
	 * 			A result of the execution.
	 */
	public void onPostExecute(GenericTask task, TaskResult result);

	/**
	 * Called when the task is being cancelled and its execution is being
	 * stopped.
	 * <p>
	 * Runs in the UI thread.
	 * 
	 * @param task
	 */
	public void onCancelled(GenericTask task);

}
