package com.zenviro.trader.task;

/**
 * A TaskAdapter named after its class; subclasses only handle the result.
 */
public abstract class BaseTaskListener extends TaskAdapter {

	@Override
	public String getName() {
		return getClass().getName();
	}
}
