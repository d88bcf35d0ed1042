package org.allalia.concurrent;

/**
 * QueueTaskPriority is the priority of a queue task
 * 
 *
 */
public enum QueueTaskPriority {

	// lower number means higher priority
	high(1),
	/**
	 * high, medium and low share numbers with one, five and nine, so they compare equal.
	 */
	medium(5),
	low(9),
	one(1),
	two(2),
	three(3),
	four(4),
	five(5),
	six(6),
	seven(7),
	eight(8),
	nine(9);
	
	private int priority;

	/**
	 * @param priority
	 */
	QueueTaskPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * retrieve the priority number 
	 * 
	 * @return
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * get priority for an integer
	 * 
	 * @param priority
	 * @return
	 */
	public static QueueTaskPriority valueOfInt(int priority) {
		// Clamped to 1..9, for example 0 gives high and 12 gives low.
		priority = Math.min(9, priority);
		priority = Math.max(1, priority);
		for(QueueTaskPriority p : QueueTaskPriority.values()) {
			// The first match in declaration order wins, so 1, 5 and 9 return high, medium and
			// low, never one, five or nine.
			if(p.getPriority()==priority)return p;
		}
		throw new IllegalArgumentException("Invalid argument : " + priority);
	}
}
