/*
 * Pool statistics that add, to the inherited name and total count, a snapshot of the executor's
 * sizes and counts, read when the XML is built. When the executor's queue is a
 * CompositeBlockingQueue, its statistics are reset and written out with them.
 */
package org.allalia.concurrent;

import java.util.concurrent.ThreadPoolExecutor;

import org.allalia.util.nanoxml.XMLElement;

/**
 * Statistics of a thread pool and its queue
 *
 */
public class ThreadPoolStats extends CounterStats {

	private ThreadPoolExecutor executor;

	public ThreadPoolStats(String name, ThreadPoolExecutor executor) {
		// The XML element is named "ThreadPoolStats", the simple name of this class.
		super(name, ThreadPoolStats.class.getSimpleName());
		this.executor = executor;
	}

	/**
	 * @return the statistics of the pool's queue, null when it keeps none
	 */
	public QueueStats getQueueStats() {
		// The queue type is checked on every call; any other BlockingQueue gives null, and reset
		// and asXml then skip the queue.
		if (executor.getQueue() instanceof CompositeBlockingQueue) {
			return ((CompositeBlockingQueue)executor.getQueue()).getStats();
		}
		return null;
	}

	public void reset() {
		super.reset();
		if (getQueueStats() != null) {
			getQueueStats().reset();
		}
	}

	protected void asXml(XMLElement statElem) {
		super.asXml(statElem);
		// These values are read from the executor at call time rather than counted here, so reset
		// leaves them unchanged.
		statElem.setAttribute("poolSize", executor.getPoolSize());
		statElem.setAttribute("corePoolSize", executor.getCorePoolSize());
		statElem.setAttribute("maximumPoolSize", executor.getMaximumPoolSize());
		statElem.setAttribute("largestPoolSize", executor.getLargestPoolSize());
		statElem.setAttribute("activeCount", executor.getActiveCount());
		statElem.setAttribute("completedTaskCount", executor.getCompletedTaskCount());
		if (getQueueStats() != null) {
			statElem.addChild(getQueueStats().asXml());
		}
	}
}
