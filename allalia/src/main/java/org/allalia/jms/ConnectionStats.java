/*
 * Session statistics: atomic counters of messages received, messages sent and errors, plus a
 * running average and a maximum of listener durations. The inherited total count serves as the
 * duration sample count. The XML adds these figures, with durations turned from nanoseconds into
 * whole milliseconds.
 */
package org.allalia.jms;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.Message;

import org.allalia.concurrent.CounterStats;
import org.allalia.util.nanoxml.XMLElement;

/**
 * Statistics of a jms session: messages in and out, listener durations and errors
 *
 */
public class ConnectionStats extends CounterStats {

	private final AtomicLong incomingCount = new AtomicLong(0);
	private final AtomicLong outgoingCount = new AtomicLong(0);
	private final AtomicLong exceptionCount = new AtomicLong(0);
	/**
	 * Nanoseconds; changed only in adjustExecutionDuration, under this object's lock.
	 */
	private long avgExecutionDuration = 0;
	private long worstExecutionDuration = 0;

	public ConnectionStats() {
		super("JmsSession", ConnectionStats.class.getSimpleName());
	}

	public void onIncomingMessage(Message msg) {
		incomingCount.incrementAndGet();
	}

	public void onOutgoingMessage(OutboundMessage msg) {
		outgoingCount.incrementAndGet();
	}

	public void onException(JMSException e) {
		exceptionCount.incrementAndGet();
	}

	/**
	 * take the duration of a listener call in nanoseconds, adjust first, then count
	 */
	public synchronized void adjustExecutionDuration(long executionDuration) {
		// Incremental mean over n = samples so far: avg + (x - avg) / (n + 1). Example: avg 100, n
		// 1, x 300 gives 100 + 200/2 = 200. With n 0 the result is x. Integer division truncates.
		avgExecutionDuration = avgExecutionDuration + (executionDuration - avgExecutionDuration) / (getTotalCount() + 1);
		// reset clears only the count, so the next sample replaces the average, but this maximum
		// stays.
		worstExecutionDuration = Math.max(worstExecutionDuration, executionDuration);
		incTotalCount();
	}

	protected void asXml(XMLElement statElem) {
		super.asXml(statElem);
		statElem.setAttribute("incomingCount", incomingCount.get());
		statElem.setAttribute("outgoingCount", outgoingCount.get());
		statElem.setAttribute("exceptionCount", exceptionCount.get());
		// TimeUnit.convert truncates, so 1,999,999 ns is written as 1 ms.
		statElem.setAttribute("averageExecutionDuration", TimeUnit.MILLISECONDS.convert(avgExecutionDuration, TimeUnit.NANOSECONDS));
		statElem.setAttribute("worstExecutionDuration", TimeUnit.MILLISECONDS.convert(worstExecutionDuration, TimeUnit.NANOSECONDS));
	}
}
