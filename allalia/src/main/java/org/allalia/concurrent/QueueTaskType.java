package org.allalia.concurrent;

/**
 * Queue type definition
 *
 */
public enum QueueTaskType {
	// pre-emptive - task will be processed before other queue
	preemptive(1),
	// round-robin - tasks will be treated fairly based on task group
	roundrobin(2),
	// can-wait - tasks will wait until all preemptive and round-robin are done
	canwait(3),
	// daemon
	daemon(4);
	
	private int type;
	
	private QueueTaskType(int type) {
		this.type = type;
	}

	/**
	 * type for this queue
	 * 
	 * @return
	 */
	public int getType() {
		return type;
	}
	
}
