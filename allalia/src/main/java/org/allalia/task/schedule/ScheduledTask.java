package org.allalia.task.schedule;

import org.allalia.schedule.Schedulable;
import org.allalia.task.Task;

/**
 * A scheduled task, wrapping a schedulable
 *
 */
public class ScheduledTask extends Task {
	
	private Schedulable schedulable;
	
	public ScheduledTask(Schedulable schedulable) {
		this.schedulable = schedulable;
		// The task id is the schedulable's key, so the task and its schedulable share one
		// identity.
		this.taskId = schedulable.getKey();
	}

	/**
	 * @return the schedulable
	 */
	public Schedulable getSchedulable() {
		return schedulable;
	}

	/**
	 * @param schedulable the schedulable to set
	 */
	public void setSchedulable(Schedulable schedulable) {
		this.schedulable = schedulable;
	}

}
