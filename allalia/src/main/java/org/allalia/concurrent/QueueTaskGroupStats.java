/*
 * Tracks per-group task statistics. It keeps a counter of tasks now executing, a running-mean and
 * worst execution duration in nanoseconds, and a total that survives reset. incCount raises both
 * the resettable total and the permanent one. The XML output reports durations in milliseconds.
 */
package org.allalia.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.allalia.util.nanoxml.XMLElement;

/**
 * QueueGroupStats stores runtime statistics of a task group 
 * 
 *
 */
public final class QueueTaskGroupStats extends CounterStats {
    
    //executing count
    private final AtomicInteger executingCount = new AtomicInteger(0);
    
    //avg execution duration
    private long avgExecutionDuration = 0;
    
    //worst execution duration
    private long worstExecutionDuration = 0;
    
    //total count, never reset
    private final AtomicInteger nonresetTotal = new AtomicInteger(0);

    public QueueTaskGroupStats(String name) {
        super(name, QueueTaskGroupStats.class.getSimpleName());
    }

    public final long incCount() {
    	nonresetTotal.incrementAndGet();
    	return super.incTotalCount();
    }
    
    public final int incExecutingCounter() {
    	return executingCount.incrementAndGet();
    }

    public final int decExecutingCounter() {
    	return executingCount.decrementAndGet();
    }

    public final int getExecutingCount() {
    	return executingCount.get();
    }
    
    public synchronized void adjustExecutionDuration(long executionDuration) {
        // This is the same incremental mean as wait time. For example, with avg 40, total 3 and a
        // sample of 80, it becomes 40 + 40/4 = 50. The integer division truncates toward zero.
        avgExecutionDuration = avgExecutionDuration + (executionDuration-avgExecutionDuration)/(getTotalCount()+1);
        worstExecutionDuration = Math.max(worstExecutionDuration, executionDuration);
    }

    public long getAvgExecutionDuration() {
		return avgExecutionDuration;
	}

	public long getWorstExecutionDuration() {
		return worstExecutionDuration;
	}
	
	/**
	 * Only the resettable counters and durations clear here; executingCount and nonresetTotal keep
	 * their values across resets.
	 */
	public synchronized void reset() {
	    super.reset();
	    avgExecutionDuration = 0;
	    worstExecutionDuration = 0;
	}

    protected void asXml(XMLElement statElem) {
        super.asXml(statElem);
        // totalCount comes from the never-reset counter, so it keeps growing across heartbeats.
        statElem.setAttribute("totalCount", nonresetTotal.get());
        statElem.setAttribute("executingCount", executingCount.get());
        statElem.setAttribute("averageExecutionDuration", TimeUnit.MILLISECONDS.convert(avgExecutionDuration, TimeUnit.NANOSECONDS));
        statElem.setAttribute("worstExecutionDuration", TimeUnit.MILLISECONDS.convert(worstExecutionDuration, TimeUnit.NANOSECONDS));
    }
    
	
}
