/*
 * Checks the XML that ThreadPoolComponentStatus builds and how its run method resets the figures.
 * Name order runs the test that expects no pool before the one that builds the singleton pool,
 * since both share the JVM-wide instances. The second test uses a one-thread pool, a blocker task
 * in group B that holds the worker for at least 60 ms, and a task queued behind it. It then reads
 * the group and queue figures from the XML with find.
 */
package org.allalia.concurrent;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.allalia.config.AllaLiaRuntimeConfigs;
import org.allalia.util.nanoxml.XMLElement;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Methods run by name, so the first one runs before anything has built the pool.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThreadPoolComponentStatusTest {

	/**
	 * @return the first element below root with the tag, and the name attribute when name is given
	 */
	private static nanoxml.XMLElement find(nanoxml.XMLElement root, String tag, String name) {
		// Searches depth first, each child before its own children and those before the next
		// sibling. It returns null when nothing matches, so the caller then fails with a
		// NullPointerException.
		for (Object o : root.getChildren()) {
			nanoxml.XMLElement e = (nanoxml.XMLElement)o;
			if (e.getName().equals(tag) && (name == null || name.equals(e.getStringAttribute("name")))) {
				return e;
			}
			e = find(e, tag, name);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void testBeforeThePoolIsUsedNoPoolIsEnabledAndNoThreadStarts() {
		ThreadPoolComponentStatus status = ThreadPoolComponentStatus.getInstance();
		XMLElement xml = status.getPropertiesAsXml();
		// run must not change the message or start a thread. Threads from the JDK default thread
		// factory are named pool-N-thread-M, so no thread with that prefix may exist.
		status.run();
		assertEquals("<eko.ThreadPool categoryId=\"allalia.threadpool\">No Thread Pool is Enabled</eko.ThreadPool>",
				xml.toString());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			assertFalse(t.getName(), t.getName().startsWith("pool-"));
		}
	}

	@Test
	public void testStatusXmlShowsFiguresAndResetClearsThem() throws Exception {
		AllaLiaRuntimeConfigs.coreThreadSize = 1;
		AllaLiaRuntimeConfigs.maxThreadSize = 1;
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		PriorityRoundRobinThreadPoolExecutor pool = PriorityRoundRobinThreadPoolExecutor.getInstance();
		ThreadPoolComponentStatus status = ThreadPoolComponentStatus.getInstance();
		pool.execute(new RunnableQueueTask(new Runnable() {
			public void run() {
				started.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}, QueueTaskGroups.newInstance("B", QueueTaskType.roundrobin)));
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// queued behind the blocker, so it waits as long as the blocker runs
		pool.execute(new RunnableQueueTask(new Runnable() {
			public void run() {
				done.countDown();
			}
		}, QueueTaskGroups.newInstance("W", QueueTaskType.roundrobin)));
		// Read while the blocker runs and W waits, so group B shows one task executing.
		assertEquals(1, find(status.getPropertiesAsXml(), "QueueTaskGroupStats", "B").getIntAttribute("executingCount"));
		// Holding the blocker 60 ms makes both B's execution time and W's wait at least 60 ms.
		Thread.sleep(60);
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));

		XMLElement xml = status.getPropertiesAsXml();
		nanoxml.XMLElement b = find(xml, "QueueTaskGroupStats", "B");
		assertEquals(0, b.getIntAttribute("executingCount"));
		assertEquals(1, b.getIntAttribute("totalCount"));
		// a single sample: its mean is the sample itself
		assertTrue(b.getIntAttribute("worstExecutionDuration") >= 60);
		assertEquals(b.getIntAttribute("worstExecutionDuration"), b.getIntAttribute("averageExecutionDuration"));
		nanoxml.XMLElement queue = find(xml, "QueueStats", null);
		assertEquals(2, queue.getIntAttribute("totalCount"));
		// Both tasks went through the queue, the blocker with a wait near 0. For example, waits of
		// 0 and 64 ms give an average of 32, and the delta of 4 allows for the blocker's small
		// wait and rounding.
		int worstWait = queue.getIntAttribute("worstWaitTime");
		assertTrue(worstWait >= 60);
		// waits of about 0 and worstWait
		assertEquals(worstWait / 2.0, queue.getIntAttribute("averageWaitTime"), 4);

		// run clears the timing figures: B keeps its totalCount of 1, while its durations and
		// every queue figure go back to 0.
		status.run();
		xml = status.getPropertiesAsXml();
		b = find(xml, "QueueTaskGroupStats", "B");
		assertEquals(0, b.getIntAttribute("averageExecutionDuration"));
		assertEquals(0, b.getIntAttribute("worstExecutionDuration"));
		assertEquals(1, b.getIntAttribute("totalCount"));
		queue = find(xml, "QueueStats", null);
		assertEquals(0, queue.getIntAttribute("totalCount"));
		assertEquals(0, queue.getIntAttribute("averageWaitTime"));
		assertEquals(0, queue.getIntAttribute("worstWaitTime"));
	}
}
