/*
 * Reports a queue's statistics as XML: its current size, the average and worst wait times, and the
 * text of its first few elements. Wait times are kept in nanoseconds and written in milliseconds,
 * truncated. The average is a running mean updated one sample at a time.
 */
package org.allalia.concurrent;

import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.allalia.util.nanoxml.XMLElement;

/**
 * QueueStats is simple bean for queue statistics
 * it can dump out all elements in the queue
 * 
 *
 */
public class QueueStats extends CounterStats {
    
    private Queue queue;
    private int dumpSize = 100;
    private long avgWaitTime = 0;
    private long worstWaitTime = 0;
    
    public QueueStats(String name, Queue queue) {
        super(name, QueueStats.class.getSimpleName());
        this.queue = queue;
    }
    
    protected void asXml(XMLElement statElem) {
        super.asXml(statElem);
        statElem.setAttribute("size", this.queue.size());
        statElem.setAttribute("averageWaitTime", TimeUnit.MILLISECONDS.convert(avgWaitTime, TimeUnit.NANOSECONDS));
        statElem.setAttribute("worstWaitTime", TimeUnit.MILLISECONDS.convert(worstWaitTime, TimeUnit.NANOSECONDS));
        // toArray takes a copy, so the dump cannot throw if the queue changes meanwhile. Null
        // entries are skipped but still count toward dumpSize.
        Object[] contents = this.queue.toArray();
        int count = 0;
        int len = contents.length;
        XMLElement contentsElem = new XMLElement();
        contentsElem.setName("QueueContents");
        statElem.addChild(contentsElem);
        // A dumpSize of zero still adds an empty QueueContents element.
        while(count<dumpSize && count<len) {
            if(contents[count]!=null) {
                XMLElement elem = new XMLElement();
                elem.setName("QueueContent");
                elem.setContent(contents[count].toString());
                contentsElem.addChild(elem);
            }
            count++;
        }
    }
    
    public synchronized void reset() {
        avgWaitTime=0;
        worstWaitTime=0;
        super.reset();
    }
    
    public synchronized void adjustWaitTime(long executionWaitTime) {
        // This is an incremental mean with integer division. For example, with avg 100, total
        // count 1 and a sample of 300, the result is 100 + 200/2 = 200.
        avgWaitTime = avgWaitTime + (executionWaitTime-avgWaitTime)/(getTotalCount()+1);
        worstWaitTime = Math.max(worstWaitTime, executionWaitTime);
    }
    
    public void setDumpSize(int dumpSize) {
        this.dumpSize = dumpSize;
    }

	public final long getAvgWaitTime() {
		return avgWaitTime;
	}

	public final long getWorstWaitTime() {
		return worstWaitTime;
	}
	
}
