/*
 * Checks the order in which PriorityRoundRobinThreadPoolExecutor and its
 * PriorityRoundRobinBlockingQueue hand out RunnableQueueTasks. The pool is set to one worker, and
 * a blocker task holds that worker while ten tasks are queued. Once released, the tasks run and
 * record their order in the ran list. The queue tests build a queue of their own with a
 * RoundRobinQueueAlgorithmImpl and check drainTo, peek, timed poll and the refusal of daemon-type
 * tasks. JUnit makes a new instance per test, so ran and done start fresh each time.
 */
package org.allalia.concurrent;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.allalia.config.AllaLiaRuntimeConfigs;
import org.junit.BeforeClass;
import org.junit.Test;

public class PriorityRoundRobinThreadPoolExecutorTest {

	/**
	 * A round-robin group of the test's own; the test expects its tasks to alternate with those of
	 * UNKNOWN in the middle of the run order.
	 */
	private static final QueueTaskGroup G = QueueTaskGroups.newInstance("G", QueueTaskType.roundrobin);

	private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Counts only the ten tasks made by task(), not the blocker, so done.await returns once all
	 * ten have run.
	 */
	private final CountDownLatch done = new CountDownLatch(10);

	@BeforeClass
	public static void onePoolThread() {
		// With one worker thread, tasks queued while the blocker runs come out one at a time, in
		// the order the queue gives them, and the asserts below read that order back.
		AllaLiaRuntimeConfigs.coreThreadSize = 1;
		AllaLiaRuntimeConfigs.maxThreadSize = 1;
	}

	private RunnableQueueTask task(final String name, QueueTaskGroup group, QueueTaskPriority priority) {
		return new RunnableQueueTask(new Runnable() {
			public void run() {
				ran.add(name);
				done.countDown();
			}
		}, group, name, priority);
	}

	@Test
	public void testTasksRunInQueueOrder() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		PriorityRoundRobinThreadPoolExecutor pool = PriorityRoundRobinThreadPoolExecutor.getInstance();
		pool.execute(new RunnableQueueTask(new Runnable() {
			public void run() {
				started.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}, QueueTaskGroups.JMS));
		// Waiting until the blocker has started ensures it holds the only worker before the ten
		// tasks are queued, so none of them can start early.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		QueueTaskPriority one = QueueTaskPriority.one, five = QueueTaskPriority.five;
		RunnableQueueTask[] tasks = {task("T1", QueueTaskGroups.TEST, one), task("U9", QueueTaskGroups.UNKNOWN, QueueTaskPriority.nine),
				task("G5", G, five), task("J", QueueTaskGroups.JMS, five), task("U1", QueueTaskGroups.UNKNOWN, one),
				task("C", QueueTaskGroups.CACHE, one), task("G1", G, one), task("T2", QueueTaskGroups.TEST, one),
				task("M", QueueTaskGroups.TASKMONITOR, five), task("U5", QueueTaskGroups.UNKNOWN, five)};
		for (RunnableQueueTask t : tasks) {
			pool.execute(t);
		}
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));

		// The JMS, CACHE and TASKMONITOR tasks are expected first, in the order they were queued,
		// and the two TEST tasks last, whatever their priorities.
		assertEquals(Arrays.asList("J", "C", "M"), ran.subList(0, 3));
		assertEquals(Arrays.asList("T1", "T2"), ran.subList(8, 10));
		List<String> rr = ran.subList(3, 8);
		List<String> u = new ArrayList<String>(), g = new ArrayList<String>();
		// Splits the middle five by group. The check for i < 3 compares positions 0-1, 1-2 and
		// 2-3, so the first four must alternate groups, while the fifth may repeat one (three U
		// against two G).
		for (int i = 0; i < rr.size(); i++) {
			(rr.get(i).startsWith("U") ? u : g).add(rr.get(i));
			if (i < 3) {
				assertFalse(rr.toString(), rr.get(i).charAt(0) == rr.get(i + 1).charAt(0));
			}
		}
		// Within a group, priority one comes before five and five before nine.
		assertEquals(Arrays.asList("U1", "U5", "U9"), u);
		assertEquals(Arrays.asList("G1", "G5"), g);
	}

	@Test
	public void testDrainToMaxTakesExtractOrderAndRemoves() {
		PriorityRoundRobinBlockingQueue q = new PriorityRoundRobinBlockingQueue();
		q.setRoundRobinQueueAlgorithm(new RoundRobinQueueAlgorithmImpl());
		RunnableQueueTask t = task("T", QueueTaskGroups.TEST, QueueTaskPriority.one);
		RunnableQueueTask u9 = task("U9", QueueTaskGroups.UNKNOWN, QueueTaskPriority.nine);
		RunnableQueueTask u1 = task("U1", QueueTaskGroups.UNKNOWN, QueueTaskPriority.one);
		RunnableQueueTask j = task("J", QueueTaskGroups.JMS, QueueTaskPriority.nine);
		for (RunnableQueueTask r : new RunnableQueueTask[] {t, u9, u1, j}) {
			assertTrue(q.offer(r));
		}
		List<Runnable> c = new ArrayList<Runnable>();
		// With a limit of 2, drainTo takes the first two in extract order and leaves the rest
		// queued. J comes first despite priority nine, because of its group, then U1.
		assertEquals(2, q.drainTo(c, 2));
		assertEquals(Arrays.asList(j, u1), c);
		assertEquals(2, q.size());
		assertSame(u9, q.poll());
		assertSame(t, q.poll());
		assertEquals(0, q.size());
	}

	@Test
	public void testPeekShowsWhatPollTakesAcrossRoundRobinGroups() {
		PriorityRoundRobinBlockingQueue q = new PriorityRoundRobinBlockingQueue();
		q.setRoundRobinQueueAlgorithm(new RoundRobinQueueAlgorithmImpl());
		q.offer(task("U", QueueTaskGroups.UNKNOWN, QueueTaskPriority.one));
		q.offer(task("G", G, QueueTaskPriority.one));
		for (int i = 0; i < 2; i++) {
			// peek must show the task that the next poll removes, both for the first group and for
			// the one after it in the round.
			Runnable head = q.peek();
			assertSame(head, q.poll());
		}
	}

	@Test
	public void testEmptyPollTimesOutAndDaemonIsRefused() throws Exception {
		PriorityRoundRobinBlockingQueue q = new PriorityRoundRobinBlockingQueue();
		q.setRoundRobinQueueAlgorithm(new RoundRobinQueueAlgorithmImpl());
		// On an empty queue the timed poll returns null once the 20 ms have run out.
		assertNull(q.poll(20, TimeUnit.MILLISECONDS));
		QueueTaskGroup daemon = QueueTaskGroups.newInstance("D", QueueTaskType.daemon);
		// A task in a daemon-type group is refused by offer and does not enter the queue.
		assertFalse(q.offer(task("D", daemon, QueueTaskPriority.one)));
		assertEquals(0, q.size());
		assertNull(q.poll());
	}
}
