package org.allalia.task;

/**
 * call back of a running task
 *
 */
public interface ITaskListener {

	/**
	 * a result of the task
	 * @param result
	 */
	public void handleTaskResult(TaskResult result);

	/**
	 * the task is done
	 * @param task
	 */
	public void taskCompleted(Task task);
}
