/*
 * Abstract base for queue tasks that holds a group, a display name, a priority and its own
 * statistics object. Ordering is handed to one static comparator, with this task as the first
 * argument.
 */
package org.allalia.concurrent;

/**
 * Base of queue tasks, ordered by priority
 *
 */
public abstract class AbstractQueueTask implements IQueueTask, Comparable<IQueueTask> {

	/**
	 * Shared by every instance, so compareTo on any task uses the same comparison.
	 */
	private static final QueueTaskComparator comparator = new QueueTaskComparator();

	private QueueTaskGroup group;
	private String name;
	private QueueTaskPriority priority;
	/**
	 * A new object is made per task; CompositeBlockingQueue calls its waitStart and waitEnd around
	 * the task's stay in the queue.
	 */
	private QueueTaskStats stats = new QueueTaskStats();

	public AbstractQueueTask(QueueTaskGroup group, String name, QueueTaskPriority priority) {
		this.group = group;
		this.name = name;
		this.priority = priority;
	}

	/**
	 * The task is named after its group.
	 */
	public AbstractQueueTask(QueueTaskGroup group, QueueTaskPriority priority) {
		// The group's name is read here, so a null group makes this constructor, and the
		// one-argument one, fail with NullPointerException.
		this(group, group.getGroupName(), priority);
	}

	/**
	 * The task gets medium priority.
	 */
	public AbstractQueueTask(QueueTaskGroup group) {
		this(group, QueueTaskPriority.medium);
	}

	public QueueTaskGroup getGroup() {
		return group;
	}

	public QueueTaskPriority getPriority() {
		return priority;
	}

	public QueueTaskStats getStats() {
		return stats;
	}

	public int compareTo(IQueueTask o) {
		return comparator.compare(this, o);
	}

	public String toString() {
		// The name, then the priority in parentheses.
		return name + '(' + priority + ')';
	}
}
