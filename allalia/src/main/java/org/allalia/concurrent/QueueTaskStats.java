package org.allalia.concurrent;

/**
 * QueueTaskStats stores runtime statistics of an PriorityQueueTask
 * 
 *
 */
public class QueueTaskStats {
	private long waitStartTime;
	
	/**
	 * create new wait stats
	 */
	QueueTaskStats() {}
	
	/**
	 * start waiting
	 */
	public void waitStart() {
		// Uses System.nanoTime, so the result is only useful as a difference.
		waitStartTime = System.nanoTime();
	}
	
	/**
	 * end wait, return time waited in nanoseconds
	 * 
	 * @return
	 */
	public long waitEnd() {
		// Only meaningful after waitStart. Otherwise it measures from a start time of zero.
		return System.nanoTime() - waitStartTime;
	}
}
