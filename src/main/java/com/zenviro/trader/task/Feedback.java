package com.zenviro.trader.task;

public interface Feedback {
	
	/**
	 * Start the feedback
	 * 
	 * @param prompt
	 *            A friendly string to show to the user
	 */
	public void start(CharSequence prompt);

	/**
	 * Update the feedback
	 */
	public void update(Object param);
	
	/**
	 * Set the feedback to be indeterminate
	 * 
	 * @param indeterminate
	 */
	public void setIndeterminate(boolean indeterminate);
	
	/**
	 * Stop the feedback
	 * 
	 * @param prompt
	 *            string to show to the user at the end of the feedback
	 */
	public void success(CharSequence prompt);
	
  /**
   * Ends the feedback after an error; prompt is the text shown to the user.
   */
  public void failed(CharSequence prompt);
	
	/**
	 * Ends the feedback when the work is cancelled.
	 */
	public void cancel(CharSequence prompt);
	
	public boolean isAvailable();

}
