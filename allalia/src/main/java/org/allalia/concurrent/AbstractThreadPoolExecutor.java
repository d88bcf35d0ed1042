/*
 * Thread pool that times each task run on its worker thread. For IQueueTask tasks it also keeps
 * the group's running count and duration figures. A stats object given through setStats gets one
 * total count per finished run.
 */
package org.allalia.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that keeps the statistics of the pool and of the groups of its queue tasks
 *
 */
public abstract class AbstractThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * start time of the task each thread runs
	 */
	private final ThreadLocal<Long> startTime = new ThreadLocal<Long>();

	/**
	 * Null until setStats is called; afterExecute skips the pool count while it is null.
	 */
	private ThreadPoolStats stats;

	public AbstractThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	public ThreadPoolStats getStats() {
		return stats;
	}

	public void setStats(ThreadPoolStats stats) {
		this.stats = stats;
	}

	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		if (r instanceof IQueueTask) {
			((IQueueTask)r).getGroup().getStats().incExecutingCounter();
		}
		startTime.set(System.nanoTime());
	}

	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// beforeExecute and afterExecute run on the same worker thread, so this ThreadLocal holds
		// the matching start time; the nanoTime difference is the elapsed run in nanoseconds.
		long duration = System.nanoTime() - startTime.get();
		if (r instanceof IQueueTask) {
			QueueTaskGroupStats groupStats = ((IQueueTask)r).getGroup().getStats();
			// afterExecute runs even when the task threw, so the running counter is lowered in
			// that case too.
			groupStats.decExecutingCounter();
			// adjust first, then count
			synchronized (groupStats) {
				// Holding the lock on groupStats stops another thread's incCount from landing
				// between this adjustment and this count.
				groupStats.adjustExecutionDuration(duration);
				groupStats.incCount();
			}
		}
		if (stats != null) {
			stats.incTotalCount();
		}
	}
}
