/*
 * Adapts a plain Runnable into a queue task by pairing it with a group, and optionally a name and
 * a priority, then running it unchanged.
 */
package org.allalia.concurrent;

/**
 * this class is a generic Runnable wrapper
 * 
 *
 */
public class RunnableQueueTask extends AbstractQueueTask implements
		Runnable {
	
	private Runnable runnable;
	
	public RunnableQueueTask(Runnable runnable, QueueTaskGroup group, String name,
			QueueTaskPriority priority) {
		super(group, name, priority);
		this.runnable = runnable;
	}

	public RunnableQueueTask(Runnable runnable, QueueTaskGroup group, QueueTaskPriority priority) {
		super(group, priority);
		this.runnable = runnable;
	}

	public RunnableQueueTask(Runnable runnable, QueueTaskGroup group) {
		super(group);
		this.runnable = runnable;
	}

	/**
	 * With no group given, the task joins UNKNOWN, which is a round-robin group.
	 */
	public RunnableQueueTask(Runnable runnable) {
		super(QueueTaskGroups.UNKNOWN);
		this.runnable = runnable;
	}

	@Override
	public void run() {
		runnable.run();
	}

}
