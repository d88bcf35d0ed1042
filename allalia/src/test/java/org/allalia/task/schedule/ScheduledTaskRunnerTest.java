/*
 * Checks ScheduledTaskRunner on the transient scheduler: a finite recurring schedule reports each
 * fire and then completion, an endless one stays registered after a fire, and wrappers built on
 * several threads can all be found by key. The scheduler module runs for the whole class, and the
 * TaskLocator singleton is the state the tests inspect.
 */
package org.allalia.task.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.allalia.schedule.BaseSchedulable;
import org.allalia.schedule.ISchedule;
import org.allalia.schedule.SchedulerFactory;
import org.allalia.schedule.SchedulerTypeEnum;
import org.allalia.schedule.TransientSchedulerModule;
import org.allalia.task.ITaskListener;
import org.allalia.task.Task;
import org.allalia.task.TaskResult;
import org.allalia.task.TaskResultEnum;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A scheduled task run on the transient scheduler
 */
public class ScheduledTaskRunnerTest {

	@BeforeClass
	public static void start() {
		new TransientSchedulerModule().getModule().initialize();
	}

	@AfterClass
	public static void stop() {
		new TransientSchedulerModule().getModule().shutdown();
	}

	@Test
	public void reportsEachFireAndCompletesAfterTheLast() throws Exception {
		// Vector because the listener is called from scheduler threads while the test thread reads
		// the list.
		final List<Object> events = new Vector<Object>();
		final CountDownLatch completed = new CountDownLatch(1);
		ITaskListener listener = new ITaskListener() {
			public void handleTaskResult(TaskResult result) {
				events.add(result.getResult());
			}
			public void taskCompleted(Task task) {
				events.add(task);
				completed.countDown();
			}
		};
		BaseSchedulable schedulable = new BaseSchedulable();
		ISchedule s = SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_TRANSIENT).createSchedule("task");
		// Starts now with one repeat two seconds apart, so two Success results and then one
		// taskCompleted are expected, three events in all; the five-second wait covers the
		// two-second gap.
		s.executeRecur(new Date(), null, 1, 2);
		schedulable.addSchedule(s);
		ScheduledTask task = new ScheduledTask(schedulable);

		String id = new ScheduledTaskRunner().runASyncTask(listener, task);
		// The returned id is the schedulable's key.
		assertEquals(schedulable.getKey(), id);
		assertNotNull(ScheduledTaskRunner.TaskLocator.getInstance().findByKey(id));
		assertTrue(completed.await(5, TimeUnit.SECONDS));
		assertEquals(3, events.size());
		assertEquals(TaskResultEnum.Success, events.get(0));
		assertEquals(TaskResultEnum.Success, events.get(1));
		assertSame(task, events.get(2));
		// removed right after taskCompleted returns
		for (int i = 0; i < 100 && ScheduledTaskRunner.TaskLocator.getInstance().findByKey(id) != null; i++) {
			Thread.sleep(10);
		}
		assertNull(ScheduledTaskRunner.TaskLocator.getInstance().findByKey(id));
	}

	@Test
	public void aScheduleWithNoEndNeverExpires() throws Exception {
		final List<Object> events = new Vector<Object>();
		ITaskListener listener = new ITaskListener() {
			public void handleTaskResult(TaskResult result) {
				events.add(result.getResult());
			}
			public void taskCompleted(Task task) {
				events.add(task);
			}
		};
		BaseSchedulable schedulable = new BaseSchedulable();
		ISchedule s = SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_TRANSIENT).createSchedule("endless");
		// repeats for ever; its first fire is an hour away, so only the fire below runs
		s.executeRecur(new Date(System.currentTimeMillis() + 3600000L), null, ISchedule.REPEAT_INDEFINITELY, 60);
		schedulable.addSchedule(s);
		String id = new ScheduledTaskRunner().runASyncTask(listener, new ScheduledTask(schedulable));
		// Fires the registered wrapper by hand on the test thread; the assertion right after
		// expects the listener to have been called before execute returns.
		ScheduledTaskRunner.TaskLocator.getInstance().findByKey(id).execute(null);
		// One Success and no taskCompleted, since a schedule without an end never finishes.
		assertEquals(Collections.singletonList(TaskResultEnum.Success), events);
		assertNotNull(ScheduledTaskRunner.TaskLocator.getInstance().findByKey(id));
	}

	@Test
	public void tasksRegisteredOnSeveralThreadsAreAllFound() throws Exception {
		final List<String> ids = new Vector<String>();
		final CountDownLatch go = new CountDownLatch(1);
		Thread[] threads = new Thread[4];
		for (int n = 0; n < threads.length; n++) {
			threads[n] = new Thread() {
				public void run() {
					try {
						go.await();
					} catch (InterruptedException e) {
						return;
					}
					for (int i = 0; i < 10000; i++) {
						// Building the wrapper is expected to register it with the locator; the
						// listener is null because nothing runs.
						ids.add(new ScheduledTaskRunner.TaskScheduable(null, new ScheduledTask(new BaseSchedulable())).getKey());
					}
				}
			};
			threads[n].start();
		}
		// Releases all four threads at once so their 10000 registrations each overlap, 40000 in
		// all.
		go.countDown();
		for (Thread t : threads) {
			t.join();
		}
		for (String id : ids) {
			assertNotNull(id, ScheduledTaskRunner.TaskLocator.getInstance().findByKey(id));
		}
	}
}
