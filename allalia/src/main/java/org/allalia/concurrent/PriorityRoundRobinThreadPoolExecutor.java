package org.allalia.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.allalia.config.AllaLiaRuntimeConfigs;

/**
 * PriorityRoundRobinThreadPoolExecutor is a wrapper of ThreadPoolExecutor.
 * 
 * It uses intelligent tasks queues, which will treat same group tasks fairly
 * and process priority tasks first.
 */
public class PriorityRoundRobinThreadPoolExecutor extends AbstractThreadPoolExecutor {

	// singleton instance
	private static PriorityRoundRobinThreadPoolExecutor singleton;
    
    /**
     * get singleton access
     * 
     * @return
     */
    public final static synchronized PriorityRoundRobinThreadPoolExecutor getInstance() {
        // The whole setup runs inside the synchronized method, so only one pool and queue are ever
        // built.
        if (singleton == null) {
        	PriorityRoundRobinBlockingQueue queue = new PriorityRoundRobinBlockingQueue();
        	CompositeBlockingQueue<Runnable> compositeQueue = new CompositeBlockingQueue<Runnable>("PriorityRoundRobinQueue", queue);
            // Zero means queue statistics dumps list no queued task contents.
            compositeQueue.getStats().setDumpSize(0);
            // Must come before the pool starts, because the round-robin sub-queue cannot be used
            // without an algorithm.
            queue.getRoundRobinQueue().setAlgorithm(new RoundRobinQueueAlgorithmImpl());
            // construct a thread pool
            singleton = new PriorityRoundRobinThreadPoolExecutor(compositeQueue);
            singleton.setStats(new ThreadPoolStats("PriorityRoundRobinThreadPool", singleton));
            // Starts the hourly statistics reset timer together with the pool.
            ThreadPoolComponentStatus.getInstance();
        }
        return singleton;
    }
    
    /**
     * @return the pool, or null while getInstance has not built it
     */
    static synchronized PriorityRoundRobinThreadPoolExecutor getBuiltInstance() {
        return singleton;
    }
    
    // hide constructor
    private PriorityRoundRobinThreadPoolExecutor(CompositeBlockingQueue<Runnable> queue) {
        super(AllaLiaRuntimeConfigs.coreThreadSize, AllaLiaRuntimeConfigs.maxThreadSize,
        		AllaLiaRuntimeConfigs.maxIdleTimeSec, TimeUnit.SECONDS, queue,
        		Executors.defaultThreadFactory());
        // prefetch core threads
        prestartAllCoreThreads();
    }
}
