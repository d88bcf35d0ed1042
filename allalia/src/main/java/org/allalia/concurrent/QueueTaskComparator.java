/*
 * Orders queue tasks by ascending priority number, so a priority-one task sorts before a nine.
 */
package org.allalia.concurrent;

import java.util.Comparator;

/**
 * Comparator for QueueTask
 * 
 *
 */
public class QueueTaskComparator implements Comparator<IQueueTask>{

	@Override
	public int compare(IQueueTask o1, IQueueTask o2) {
		return o1.getPriority().getPriority() - o2.getPriority().getPriority();
	}

}
