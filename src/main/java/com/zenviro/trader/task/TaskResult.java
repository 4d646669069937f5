package com.zenviro.trader.task;

/**
 * Possible results of a {@link GenericTask} execution.
 * 
 */
public enum TaskResult {
	
	/** Execution succeeded. */
	OK,
	
	/** Execution failed. */
	FAILED,
	
	/** Execution was cancelled by the user. */
	CANCELLED, 
	
	/** Object was not found in the server. */
	NOT_FOLLOWED_ERROR, 
	
	/** There was a communication error with the server. */
	IO_ERROR, 
	
	/** Wasn't possible to authenticate the user. */
	AUTH_ERROR
	
}
