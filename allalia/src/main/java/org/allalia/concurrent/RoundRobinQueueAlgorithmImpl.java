/*
 * Spreads round-robin tasks over one queue per group, using the shared registry that
 * QueueTaskGroup fills when a round-robin group is created. poll moves through the circular array
 * of group queues and takes from the first non-empty one. peek looks at them without moving on.
 */
package org.allalia.concurrent;

import java.util.Collection;
import java.util.Queue;

public class RoundRobinQueueAlgorithmImpl implements RoundRobinQueueAlgorithm<Runnable> {


	@Override
	public Runnable poll() {
		Runnable task = null;
		// Stepping at most size times visits each group queue once per call and returns null when
		// all are empty.
		int size = QueueTaskGroup.rrArrays.size();
		for(int i=0;i<size;i++) {
			task = QueueTaskGroup.rrArrays.next().poll();
			if(task!=null)
				return task;
		}
		return task;
	}

	@Override
	public boolean offer(Runnable o) {
		if(!(o instanceof IQueueTask)) {
			throw new IllegalArgumentException("Only QueueTask is supported");
		}
		IQueueTask task = (IQueueTask)o;
		// Only groups created with the roundrobin type have an entry, so any other group is
		// refused with an exception.
		if(QueueTaskGroup.rrQueues.containsKey(task.getGroup())) {
			return QueueTaskGroup.rrQueues.get(task.getGroup()).offer(o);
		} else {
			throw new RuntimeException("Task group " + task.getGroup().getGroupName()  + " is not allowed in the queue");
		}
	}

	@Override
	public Runnable peek() {
		Runnable task = null;
		int size = QueueTaskGroup.rrArrays.size();
		for(int i=0;i<size;i++) {
			// Looks at the queues in the order poll takes them, without moving the cursor.
			task = QueueTaskGroup.rrArrays.peek(i).peek();
			if(task!=null)
				return task;
		}
		return task;
	}

	@Override
	public Collection<? extends Queue<Runnable>> getAllQueues() {
		// Returns the live map values, so groups added later show up in size and iteration.
		return QueueTaskGroup.rrQueues.values();
	}

}
