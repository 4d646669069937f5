package com.zenviro.trader.task;

import android.content.Context;

/**
 * Tells the user how a task is going. DialogFeedback, a progress dialog, is the one kind.
 */
public abstract class TaskFeedback {

	public static final int DIALOG_MODE = 1;

	protected Context _context;

	/**
	 * The feedback of the given type, bound to context (an Activity, for the dialog); null for an
	 * unknown type.
	 */
	public static TaskFeedback getInstance(int type, Context context) {
		TaskFeedback feedback = null;
		if (type == DIALOG_MODE) {
			feedback = DialogFeedback.getInstance();
			feedback._context = context;
		}
		return feedback;
	}

	public abstract void start(String prompt);

	public abstract void success(String prompt);

	public abstract void failed(String prompt);

	public abstract void cancel();
}
