package org.allalia.task;

/**
 * A result of a task
 *
 */
public class TaskResult {

	private Task task;
	private TaskResultEnum result;
	private String message;

	private TaskResult(Task task, TaskResultEnum result, String message) {
		this.task = task;
		this.result = result;
		this.message = message;
	}

	/**
	 * a result of a task run in this process
	 * @param task
	 * @param result
	 * @param message
	 * @return
	 */
	public static TaskResult createLocal(Task task, TaskResultEnum result, String message) {
		return new TaskResult(task, result, message);
	}

	public Task getTask() {
		return task;
	}

	public TaskResultEnum getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
