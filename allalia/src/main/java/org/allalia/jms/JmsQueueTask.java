package org.allalia.jms;

import org.allalia.concurrent.QueueTaskGroups;
import org.allalia.concurrent.RunnableQueueTask;

/**
 * jms work run in the JMS group of the priority round-robin thread pool
 *
 */
public class JmsQueueTask extends RunnableQueueTask {

	public JmsQueueTask(Runnable runnable) {
		super(runnable, QueueTaskGroups.JMS);
	}
}
