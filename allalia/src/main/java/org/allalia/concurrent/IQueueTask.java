package org.allalia.concurrent;

/**
 * A task that the priority round-robin queue can hold
 *
 */
public interface IQueueTask {

	/**
	 * group of this task, its type selects the sub queue
	 * @return
	 */
	QueueTaskGroup getGroup();

	/**
	 * priority within a round-robin group, lower number first
	 * @return
	 */
	QueueTaskPriority getPriority();

	/**
	 * runtime statistics of this task
	 * @return
	 */
	QueueTaskStats getStats();
}
