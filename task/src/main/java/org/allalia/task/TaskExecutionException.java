package org.allalia.task;

/**
 * Thrown when a task cannot be run
 *
 */
public class TaskExecutionException extends Exception {

	private static final long serialVersionUID = -2961349722085338271L;

	public TaskExecutionException(String msg) {
		super(msg);
	}
}
