/*
 * Combines three sub-queues behind one blocking queue for a thread pool. Each task is routed by
 * its group's type, and preemptive tasks are served before round-robin ones, which are served
 * before can-wait ones. The sub-queues are read and changed here under one ReentrantLock, and the
 * notEmpty condition lets take and timed poll sleep until insert signals an arrival. A cached size
 * is raised by insert, lowered by extract and recomputed after drains, so the waits can check it
 * cheaply. Capacity is unbounded, so producers never block, and the round-robin sub-queue must be
 * given an algorithm before any task reaches it.
 */
package org.allalia.concurrent;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * this class provides 3 types of queues
 * preemptive, round-robin and first-come-first-serve
 * 
 *
 */
public class PriorityRoundRobinBlockingQueue extends AbstractQueue<Runnable> implements BlockingQueue<Runnable> {

	/**
	 * Cached element count, changed by insert and extract and recomputed after each drain, so
	 * size() needs no walk over the sub-queues. Volatile, as size() reads it without the lock.
	 */
	private transient volatile int size = 0;
	
    /** Main lock guarding all access */
    private final ReentrantLock lock = new ReentrantLock();
    
    /** Condition for waiting takes */
    private final Condition notEmpty = lock.newCondition();
    
    // sub queues
	private LinkedList<Runnable> preemptiveQueue = new LinkedList<Runnable>();
	
	/**
	 * Its offer, poll, peek, size and iterator all go through an algorithm object, so
	 * setRoundRobinQueueAlgorithm or setAlgorithm must run before first use.
	 */
	private RoundRobinPriorityQueue roundRobinQueue = new RoundRobinPriorityQueue();
	
	/**
	 * Served only when both the preemptive and round-robin sub-queues are empty.
	 */
	private LinkedList<Runnable> canwaitQueue = new LinkedList<Runnable>();
	
	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#iterator()
	 */
	@Override
	public Iterator<Runnable> iterator() {
		// The copy is taken under the lock, so the iterator shows one consistent moment and does
		// not see later inserts or removals.
		List<Runnable> snapshot = new ArrayList<Runnable>();
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
        	snapshot.addAll(preemptiveQueue);
        	snapshot.addAll(roundRobinQueue);
        	snapshot.addAll(canwaitQueue);
        } finally {
            lock.unlock();
        }
		// The wrapper makes remove throw, because removing from the copy would not reach the real
		// sub-queues or the cached size.
		return new SnapshotIterator<Runnable>(snapshot.iterator());
	}
	
	/**
	 * Snapshot iterator wrapper, does not support modification
	 *  
	 * @param <E>
	 */
	static class SnapshotIterator<E> implements Iterator<E> {

		Iterator<E> iter = null;
		
		SnapshotIterator(Iterator<E> iter) {
			this.iter = iter;
		}
		
		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public E next() {
			return iter.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove is not supported");
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#size()
	 */
	@Override
	public int size() {
		return this.size;
	}
	
	/**
	 * Walks all three sub-queues; the round-robin size is itself a sum over every group queue, so
	 * callers hold the lock to get a consistent total.
	 */
	private int calcSize() {
		int size = 0;
    	size += preemptiveQueue.size();
    	size += roundRobinQueue.size();
    	size += canwaitQueue.size();
    	return size;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#remainingCapacity()
	 */
	@Override
	public int remainingCapacity() {
		// The queue is unbounded, which is why put and timed offer never wait for space.
		return Integer.MAX_VALUE;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#drainTo(java.util.Collection)
	 */
	@Override
	public int drainTo(Collection<? super Runnable> c) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
        	// The count is read before clearing, so it equals the number of tasks moved into c.
        	int count = calcSize();
        	c.addAll(preemptiveQueue);
        	c.addAll(roundRobinQueue);
        	c.addAll(canwaitQueue);
        	preemptiveQueue.clear();
        	roundRobinQueue.clear();
        	canwaitQueue.clear();
        	return count;
        } finally {
        	// This recomputes in finally so the cached size matches the sub-queues even if an
        	// addAll throws partway.
        	size = calcSize();
            lock.unlock();
        }
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#drainTo(java.util.Collection, int)
	 */
	@Override
	public int drainTo(Collection<? super Runnable> c, int maxElements) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
        	// The loops fill in priority order and stop at maxElements. For example, with max 3,
        	// one preemptive task and five round-robin tasks, one preemptive and two round-robin
        	// tasks move. A max of zero or less moves nothing.
        	int count = 0;
        	Iterator<Runnable> iter = preemptiveQueue.iterator();
        	while(count<maxElements && iter.hasNext()) {
        		c.add(iter.next());
        		iter.remove();
        		count++;
        	}
        	// Round-robin tasks leave in the order this sub-queue's iterator yields them.
        	Iterator<Runnable> iter1 = roundRobinQueue.iterator();
        	while(count<maxElements && iter1.hasNext()) {
        		c.add(iter1.next());
        		iter1.remove();
        		count++;
        	}
        	Iterator<Runnable> iter2 = canwaitQueue.iterator();
        	while(count<maxElements && iter2.hasNext()) {
        		c.add(iter2.next());
        		iter2.remove();
        		count++;
        	}
        	return count;
        } finally {
        	size = calcSize();
            lock.unlock();
        }
	}

	/**
	 * insert runnable into queue based on its type
	 * @param o
	 * @return
	 */
	private boolean insert(Runnable o) {
		// A task that is not an IQueueTask fails here with ClassCastException. A round-robin task
		// whose group has no registered queue makes the algorithm throw.
		QueueTaskType type = ((IQueueTask)o).getGroup().getType();
		boolean rst = false;
		// Daemon and any other type return false, leaving size unchanged and waking no one.
		switch(type) {
		case preemptive: rst = preemptiveQueue.offer(o); break;
		case roundrobin: rst = roundRobinQueue.offer(o); break;
		case canwait: rst = canwaitQueue.offer(o); break;
		default: rst = false;
		}
		if(rst) {
			size++;
			// Wakes one thread waiting in take or timed poll.
			notEmpty.signal();
		}
		return rst;
	}
	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#offer(java.lang.Object, long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public boolean offer(Runnable o, long timeout, TimeUnit unit)
			throws InterruptedException {
		// no timeout, just put it in
		return offer(o);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#put(java.lang.Object)
	 */
	@Override
	public void put(Runnable o) throws InterruptedException {
		// no need to wait; a task of a type no sub-queue takes is refused, not dropped
		if (!offer(o)) {
			throw new IllegalArgumentException("Task group " + ((IQueueTask)o).getGroup().getGroupName() + " is not allowed in the queue");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#poll(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public Runnable poll(long timeout, TimeUnit unit)
			throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            // The loop checks size before the remaining time, so a zero or negative timeout still
            // returns a task when one is present.
            long nanos = unit.toNanos(timeout);
            for (;;) {
                if (size() != 0) {
                	return extract();
                }
                if (nanos <= 0)
                    return null;
                try {
                    // awaitNanos returns the time left. The loop rechecks size because a wake-up
                    // can find the queue emptied again by another taker.
                    nanos = notEmpty.awaitNanos(nanos);
                } catch (InterruptedException ie) {
                    notEmpty.signal(); // propagate to a non-interrupted thread
                    throw ie;
                }
            }
        } finally {
            lock.unlock();
        }
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#take()
	 */
	@Override
	public Runnable take() throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            try {
                // This is a while and not an if, since another thread may take the signalled task
                // first.
                while (size() == 0)
                    notEmpty.await();
            } catch (InterruptedException ie) {
                notEmpty.signal(); // propagate to a non-interrupted thread
                throw ie;
            }
            return extract();
        } finally {
            lock.unlock();
        }
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#poll()
	 */
	@Override
	public Runnable poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // It never waits and returns null when all three sub-queues are empty.
            return extract();
        } finally {
            lock.unlock();
        }
	}

	/**
	 * The caller must hold the lock. For example, with preemptive empty, two round-robin tasks and
	 * one can-wait task, it returns a round-robin task and size drops from 3 to 2.
	 */
	private Runnable extract() {
		Runnable task = preemptiveQueue.poll();
		if(task==null) {
			task=roundRobinQueue.poll();
		}
		if(task==null) {
			task=canwaitQueue.poll();
		}
		// Size is lowered only when a task was found, so polling an empty queue leaves it at zero.
		if(task!=null)size--;
		return task;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#peek()
	 */
	@Override
	public Runnable peek() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
    		// Uses the same order as extract but leaves the tasks and size untouched.
    		Runnable task = preemptiveQueue.peek();
    		if(task==null) {
    			task=roundRobinQueue.peek();
    		}
    		if(task==null) {
    			task=canwaitQueue.peek();
    		}
    		return task;
        } finally {
            lock.unlock();
        }
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractQueue#offer(java.lang.Object)
	 */
	@Override
	public boolean offer(Runnable o) {
        // Null is rejected before locking, since insert would fail on it while holding the lock.
        if (o == null) throw new NullPointerException();
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
        	return insert(o);
        } finally {
            lock.unlock();
        }
	}
	
	void setRoundRobinQueueAlgorithm(RoundRobinQueueAlgorithm<Runnable> algorithm) {
		roundRobinQueue.setAlgorithm(algorithm);
	}
	
	RoundRobinPriorityQueue getRoundRobinQueue() {
		return roundRobinQueue;
	}

}
