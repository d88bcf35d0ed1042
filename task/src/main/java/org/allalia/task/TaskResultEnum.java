package org.allalia.task;

/**
 * outcome of a task
 *
 */
public enum TaskResultEnum {
	Success
}
