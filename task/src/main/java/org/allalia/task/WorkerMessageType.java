package org.allalia.task;

/**
 * Tells a worker how to hand back or finish its task.
 */
public enum WorkerMessageType {
	
	/**
	 * to hand back the worker message for polling reprocess
	 */
	REPROCESS_REQUEST,
	
	/**
	 * to hand back worker message to complete task 
	 */
	COMPLETE_REQUEST,
	
	/**
	 * to complete task immediately 
	 */
	COMPLETE_TASK

}
