package org.allalia.concurrent;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Blocking queue around another one that keeps its statistics: the wait of each
 * queue task between offer and take
 *
 * @param <E>
 */
public class CompositeBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

	private BlockingQueue<E> queue;
	private QueueStats stats;

	public CompositeBlockingQueue(String name, BlockingQueue<E> queue) {
		this.queue = queue;
		this.stats = new QueueStats(name, queue);
	}

	public QueueStats getStats() {
		return stats;
	}

	/**
	 * start the wait of a queue task
	 */
	private void waitStart(E e) {
		if (e instanceof IQueueTask) {
			((IQueueTask)e).getStats().waitStart();
		}
	}

	/**
	 * end the wait of a queue task taken out, first adjust then count
	 */
	private E waitEnd(E e) {
		if (e instanceof IQueueTask) {
			long waitTime = ((IQueueTask)e).getStats().waitEnd();
			synchronized (stats) {
				stats.adjustWaitTime(waitTime);
				stats.incTotalCount();
			}
		}
		return e;
	}

	public boolean offer(E e) {
		waitStart(e);
		return queue.offer(e);
	}

	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		waitStart(e);
		return queue.offer(e, timeout, unit);
	}

	public void put(E e) throws InterruptedException {
		waitStart(e);
		queue.put(e);
	}

	public E poll() {
		return waitEnd(queue.poll());
	}

	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		return waitEnd(queue.poll(timeout, unit));
	}

	public E take() throws InterruptedException {
		return waitEnd(queue.take());
	}

	public E peek() {
		return queue.peek();
	}

	public int size() {
		return queue.size();
	}

	public Iterator<E> iterator() {
		return queue.iterator();
	}

	public int remainingCapacity() {
		return queue.remainingCapacity();
	}

	public int drainTo(Collection<? super E> c) {
		return queue.drainTo(c);
	}

	public int drainTo(Collection<? super E> c, int maxElements) {
		return queue.drainTo(c, maxElements);
	}
}
