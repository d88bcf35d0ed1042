/*
 * Adapts a round-robin algorithm to the Queue interface. offer, poll and peek go straight to the
 * algorithm, while size and iteration span every queue the algorithm holds. Nothing is stored here
 * besides the algorithm reference, which must be set before any call.
 */
package org.allalia.concurrent;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

public class RoundRobinPriorityQueue extends AbstractQueue<Runnable> {

	private RoundRobinQueueAlgorithm<Runnable> algorithm;
	
	/**
	 * package private, wrapped by PriorityRoundRobinBlockingQueue
	 */
	RoundRobinPriorityQueue() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#iterator()
	 */
	@Override
	public Iterator<Runnable> iterator() {
		// Each group queue contributes its own iterator, and the combined iterator walks them one
		// after another.
		ArrayList<Iterator<Runnable>> iterators = new ArrayList<Iterator<Runnable>>();
		for(Queue<Runnable> queue : algorithm.getAllQueues()) {
			iterators.add(queue.iterator());
		}
		return new CombinedIterator<Runnable>(iterators);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#size()
	 */
	@Override
	public int size() {
		// Recomputed on every call by summing each group queue, so the cost grows with the number
		// of groups.
		int size = 0;
		for(Queue<Runnable> q : algorithm.getAllQueues()) {
			size+=q.size();
		}
		return size;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#offer(java.lang.Object)
	 */
	@Override
	public boolean offer(Runnable o) {
		return algorithm.offer(o);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#peek()
	 */
	@Override
	public Runnable peek() {
		return algorithm.peek();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#poll()
	 */
	@Override
	public Runnable poll() {
		return algorithm.poll();
	}

	/**
	 * package private, refactor out the algorithm
	 * @param algorithm
	 */
	final void setAlgorithm(RoundRobinQueueAlgorithm<Runnable> algorithm) {
		this.algorithm = algorithm;
	}
}
