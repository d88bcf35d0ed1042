package org.allalia.task;

/**
 * A task that a task runner runs
 *
 */
public abstract class Task {

	/**
	 * id of this task, set by the task type
	 */
	protected String taskId;

	public String getTaskId() {
		return taskId;
	}
}
