package org.allalia.concurrent;

import java.util.Collection;
import java.util.Queue;

/**
 * Queue interface for round robin algorithm
 * 
 *
 *
 * @param <E> The type of elements held in this collection
 */
public interface RoundRobinQueueAlgorithm<E> {

	/**
	 * offer an element to the queue
	 * @param element
	 * @return
	 */
	boolean offer(E element);
	
	/**
	 * return the element, null if no queue has any element
	 * @return
	 */
	E poll();
	
	/**
	 * same as poll, but not removing the element
	 * @return
	 */
	E peek();
	
	/**
	 * get all queues in this algorithm
	 * @return
	 */
	Collection<? extends Queue<E>> getAllQueues();
}
