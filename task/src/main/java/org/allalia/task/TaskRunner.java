package org.allalia.task;

/**
 * Runs tasks of one type asynchronously and reports to a listener
 *
 * @param <T>
 */
public abstract class TaskRunner<T extends Task> {

	/**
	 * start the task, its results go to the listener
	 * @param taskListener
	 * @param task
	 * @return the task id
	 * @throws TaskExecutionException
	 */
	public String runASyncTask(ITaskListener taskListener, T task) throws TaskExecutionException {
		return runASyncTaskInternal(taskListener, task);
	}

	/**
	 * start the task in the way of its type
	 * @param taskListener
	 * @param task
	 * @return the task id
	 * @throws TaskExecutionException
	 */
	protected abstract String runASyncTaskInternal(ITaskListener taskListener, T task) throws TaskExecutionException;
}
