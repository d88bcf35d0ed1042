/*
 * Drives the transient scheduler through SchedulerFactory after TransientSchedulerModule has been
 * initialized once for the class. Each test builds Counting schedulables, attaches schedules made
 * with createSchedule, and waits on their semaphore for fires. The recorded times show one-shot,
 * recurring, cron and excluded firing, pause and resume, lookup by key, reschedule and cancel.
 * Further tests cover ScheduleRequest, the status XML, date parameters under concurrent use and
 * LocatorUtil lookups. They also cover the order in which BaseModule starts and stops a dependent
 * module; that test restarts the scheduler module and refetches the static factory.
 */
package org.allalia.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InvalidObjectException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.allalia.dal.LocatorUtil;
import org.allalia.initialization.BaseInitializable;
import org.allalia.initialization.BaseModule;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transient scheduler, started through its module and used through SchedulerFactory
 */
public class TransientSchedulerTest {

	/**
	 * Shared by all tests and fetched again when a test restarts the module.
	 */
	static SchedulerFactory factory;

	/**
	 * counts its fires and keeps the time and parameter of each
	 */
	static class Counting extends BaseSchedulable {
		/**
		 * One permit per fire, so await(n, ms) returns true once n fires have happened within the
		 * time.
		 */
		final Semaphore fired = new Semaphore(0);
		/**
		 * A Vector, because execute runs on scheduler threads while the test thread reads the
		 * times.
		 */
		final List<Long> times = new Vector<Long>();
		volatile String parm;

		public void execute(IExecutionContext ctx) {
			times.add(Long.valueOf(System.currentTimeMillis()));
			parm = ctx.getStringParm("k", null);
			fired.release();
		}

		boolean await(int n, long ms) throws InterruptedException {
			return fired.tryAcquire(n, ms, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * a class of its own, paused and resumed as a class
	 */
	static class PausedByClass extends Counting {
	}

	@BeforeClass
	public static void start() {
		new TransientSchedulerModule().getModule().initialize();
		factory = SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_TRANSIENT);
	}

	@AfterClass
	public static void stop() {
		new TransientSchedulerModule().getModule().shutdown();
	}

	/**
	 * Schedules one fire delayMs from now, with parameter k set to v.
	 */
	static Counting scheduleAt(Counting s, long delayMs) throws ScheduleException {
		ISchedule sch = factory.createSchedule("desc");
		sch.executeAt(new Date(System.currentTimeMillis() + delayMs));
		sch.getContext().setStringParm("k", "v");
		s.addSchedule(sch);
		factory.schedule(s);
		return s;
	}

	@Test
	public void firesOnceWithContextParameter() throws Exception {
		// A delay of 0 makes the fire due at once.
		Counting s = scheduleAt(new Counting(), 0);
		assertTrue(s.await(1, 3000));
		assertEquals("v", s.parm);
		// One more second without another fire shows that a one-shot schedule runs only once.
		Thread.sleep(1100);
		assertEquals(1, s.times.size());
	}

	@Test
	public void recurFiresRepeatCountPlusOneTimes() throws Exception {
		Counting s = new Counting();
		ISchedule sch = factory.createSchedule("recur");
		// Starts now, with no end, repeat count 2 and an interval of 1 s: fires at 0, 1 and 2 s,
		// three in all.
		sch.executeRecur(new Date(), null, 2, 1);
		s.addSchedule(sch);
		factory.schedule(s);
		assertTrue(s.await(3, 5000));
		// First to third fire spans two intervals, 2000 ms, less 100 ms of slack.
		assertTrue(s.times.get(2).longValue() - s.times.get(0).longValue() >= 1900);
		Thread.sleep(1300);
		assertEquals(3, s.times.size());
	}

	@Test
	public void cronFiresOnItsExpression() throws Exception {
		Counting s = new Counting();
		// The whole second three seconds ahead. For a clock at 10.400 s, 10 + 3 gives 13.000 s,
		// whose seconds field becomes the cron's seconds field.
		long target = (System.currentTimeMillis() / 1000 + 3) * 1000;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(target);
		ISchedule sch = factory.createSchedule("cron");
		// Fires at that second of every minute; the cancel at the end stops the next minute's
		// fire.
		sch.executeCron(new Date(), null, c.get(Calendar.SECOND) + " * * * * ?");
		s.addSchedule(sch);
		factory.schedule(s);
		assertTrue(s.await(1, 5000));
		long t = s.times.get(0).longValue();
		assertTrue("fired at " + (t - target), t >= target && t < target + 1000);
		factory.cancel(s);
	}

	@Test
	public void excludedFiresDoNotRunEvenWhenLate() throws Exception {
		Counting s = new Counting();
		// The start of the second before the current one. At 7.600 s, t0 is 6.000 s, so the early
		// fires are already past when scheduled.
		long t0 = (System.currentTimeMillis() / 1000 - 1) * 1000;
		ISchedule sch = factory.createSchedule("exclude");
		// fires at t0 .. t0+3s, the first two late as t0 and t0+1s have passed; windows of
		// one instant from t0+1s, every second, until t0+2s
		sch.executeRecur(new Date(t0 - 1), null, 3, 1);
		sch.executeExclude(new Date(t0 + 1000), new Date(t0 + 999), 1, new Date(t0 + 1999));
		s.addSchedule(sch);
		factory.schedule(s);
		// Only the t0 and t0+3 s fires fall outside the windows. A second time of at least t0+3000
		// shows that the late t0+1 s fire was skipped, not run in its place.
		assertTrue(s.await(2, 5000));
		assertEquals(2, s.times.size());
		assertTrue(s.times.get(1).longValue() >= t0 + 3000);
	}

	@Test
	public void getSchedulesAndCancelThroughAnotherInstance() throws Exception {
		Counting s = scheduleAt(new Counting(), 60000);
		Counting other = new Counting();
		// Same key, different instance: lookup and cancel go by the key.
		other.setKey(s.getKey());
		List<ISchedule> found = factory.getSchedules(other);
		assertEquals(1, found.size());
		assertEquals("desc", found.get(0).getDescription());
		assertEquals("v", found.get(0).getContext().getStringParm("k", null));
		assertTrue(found.get(0).isScheduled());
		// a loaded schedule without exclusions takes new triggers and exclusions, and clears
		found.get(0).executeAt(new Date());
		found.get(0).executeExclude(new Date(), new Date(), 0, null);
		found.get(0).clear();
		factory.cancel(other);
		// Cancelling through other removed the job of s.
		assertTrue(factory.getSchedules(s).isEmpty());
	}

	@Test
	public void executionTimesComeFromEveryTrigger() throws Exception {
		Counting s = new Counting();
		ISchedule sch = factory.createSchedule("two");
		long t = System.currentTimeMillis();
		sch.executeAt(new Date(t + 60000));
		sch.executeAt(new Date(t + 120000));
		s.addSchedule(sch);
		factory.schedule(s);
		// Read right after scheduling. The cancel follows before the asserts, so the job is
		// removed whatever they find.
		List<Object> times = Collections.list(sch.getExecutionTimes());
		factory.cancel(s);
		assertEquals(times.toString(), 2, times.size());
		// Each trigger contributes a time, in ascending order.
		assertTrue(((Date)times.get(0)).before((Date)times.get(1)));
	}

	@Test
	public void dateParametersReadBackOnConcurrentThreads() throws Exception {
		final List<String> wrong = new Vector<String>();
		Thread[] threads = new Thread[4];
		for (int n = 0; n < threads.length; n++) {
			final int year = 2000 + n;
			// Each thread has its own context, so any wrong read-back can only come from state the
			// contexts share.
			final IExecutionContext ctx = factory.createSchedule("dates").getContext();
			threads[n] = new Thread() {
				public void run() {
					Calendar c = Calendar.getInstance();
					c.clear();
					c.set(year, 0, 1, 12, 0, 0);
					try {
						// Takes 300 day steps from 2 January of the thread's year. A mismatch or
						// runtime exception is recorded, not thrown, since a failure in another
						// thread would not fail the test.
						for (int i = 0; i < 300; i++) {
							c.add(Calendar.DAY_OF_YEAR, 1);
							ctx.setDateParm("d", c.getTime());
							Date back = ctx.getDateParm("d", true, null);
							if (!c.getTime().equals(back)) {
								wrong.add(c.getTime() + " read as " + back);
							}
						}
					} catch (RuntimeException e) {
						wrong.add(e.toString());
					}
				}
			};
			threads[n].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertTrue(wrong.toString(), wrong.isEmpty());
	}

	@Test
	public void pauseAndResumeBySchedulableClassAndAll() throws Exception {
		Counting one = scheduleAt(new Counting(), 1000);
		Counting ofClass = scheduleAt(new PausedByClass(), 1000);
		Counting control = scheduleAt(new Counting(), 1000);
		factory.pause(one);
		// Pausing by class affects the PausedByClass job, while the plain Counting jobs keep
		// running.
		factory.pause(PausedByClass.class);
		// control is due at the same time as the paused two, so once it has fired and 200 ms more
		// have passed, theirs would have happened too.
		assertTrue(control.await(1, 3000));
		Thread.sleep(200);
		assertEquals(0, one.times.size() + ofClass.times.size());
		factory.resume(one);
		factory.resume(PausedByClass.class);
		// After resume, the missed fires run within 2 s.
		assertTrue(one.await(1, 2000));
		assertTrue(ofClass.await(1, 2000));

		Counting all = scheduleAt(new Counting(), 1000);
		factory.pause();
		// Sleeps until 300 ms past the job's due time, by which an unpaused job would have fired.
		Thread.sleep(all.getSchedules().get(0).getNextExecutionTime().getTime() + 300 - System.currentTimeMillis());
		assertEquals(0, all.times.size());
		factory.resume();
		assertTrue(all.await(1, 2000));
	}

	@Test
	public void rescheduleReplacesTheJob() throws Exception {
		Counting s = scheduleAt(new Counting(), 60000);
		// Adds an immediate trigger to the schedule. reschedule replaces the job, leaving one
		// schedule, which then fires at once.
		s.getSchedules().get(0).executeAt(new Date());
		factory.reschedule(s);
		assertEquals(1, factory.getSchedules(s).size());
		assertTrue(s.await(1, 3000));
		// Removes the job and any trigger still left on it.
		factory.cancel(s);
	}

	@Test
	public void statusXmlListsSchedulerJobsAndTriggers() throws Exception {
		Counting s = scheduleAt(new Counting(), 60000);
		// Read while the job is scheduled, then the job is cancelled before the asserts.
		String xml = SchedulerComponentStatus.getInstance().getPropertiesAsXml().toString();
		factory.cancel(s);
		assertTrue(xml, xml.contains("schedulerName=\"SCHEDULER_TRANSIENT\""));
		assertTrue(xml, xml.contains("group=\"" + Counting.class.getName() + "\""));
		assertTrue(xml, xml.contains("<Trigger "));
	}

	@Test
	public void requestAppliesAsDirectCallsAndFires() throws Exception {
		ScheduleRequest r = new ScheduleRequest(SchedulerFactory.SCHEDULER_TRANSIENT);
		try {
			// A request with nothing set must refuse to apply.
			r.schedule(factory.createSchedule("unset"));
			fail("unset request");
		} catch (ScheduleException expected) {
		}
		Date start = new Date();
		ISchedule viaRequest = factory.createSchedule("r");
		ISchedule direct = factory.createSchedule("d");
		// The request keeps only its last setting. Each schedule call adds that setting to
		// viaRequest, so the two calls match the two direct calls on direct.
		r.executeRecur(start, null, 1, 2);
		r.schedule(viaRequest);
		direct.executeRecur(start, null, 1, 2);
		r.executeCron(start, null, "0 0 * * * ?");
		r.schedule(viaRequest);
		direct.executeCron(start, null, "0 0 * * * ?");
		assertEquals(direct.toString(), viaRequest.toString());
		// An invalid cron is reported only when the request is applied.
		r.executeCron(start, null, "no cron");
		try {
			r.schedule(viaRequest);
			fail("bad cron");
		} catch (ScheduleException e) {
			// the request's error, the schedule's error and the parser's error under it
			assertTrue(e.getCause().getCause().getCause() instanceof ParseException);
		}

		r.executeAt(start);
		Counting s = new Counting();
		// Takes the description from the request. The request still holds executeAt(start), so sch
		// fires at once.
		ISchedule sch = factory.createSchedule(r.getDescription());
		r.schedule(sch);
		s.addSchedule(sch);
		factory.schedule(s);
		assertTrue(s.await(1, 3000));
	}

	@Test
	public void findByLocatableString() throws Exception {
		Counting s = new Counting();
		// The locatable string of a live schedulable finds that same instance, and an unknown key
		// in a valid string gives null.
		assertSame(s, LocatorUtil.findByLocatableString(LocatorUtil.getLocatableString(s)));
		assertNull(LocatorUtil.findByLocatableString(
				LocatorUtil.getLocatableString(BaseSchedulable.BaseSchedulableLocator.class, "no such key")));
		// Null, a string without the separator, and one naming java.lang.String must each throw
		// InvalidObjectException rather than return null.
		String[] bad = {null, "no separator", "java.lang.String:1"};
		for (String b : bad) {
			try {
				LocatorUtil.findByLocatableString(b);
				fail(b);
			} catch (InvalidObjectException expected) {
			}
		}
	}

	@Test
	public void moduleStartsDependenciesFirstAndStopsThemLast() throws Exception {
		BaseModule scheduler = new TransientSchedulerModule().getModule();
		// Stopped first, so app.initialize has to start it.
		scheduler.shutdown();
		final List<String> seen = new ArrayList<String>();
		BaseModule app = new BaseModule();
		app.addDependentModule(scheduler);
		app.addInitializable(new BaseInitializable() {
			protected void initialize() {
				// Records whether the scheduler accepts calls at each step. "up true" shows the
				// dependency started first, and "down true" shows it is stopped only after app's
				// initializables.
				seen.add("up " + running());
			}
			protected void shutdown() {
				seen.add("down " + running());
			}
		});
		app.initialize();
		app.shutdown();
		seen.add("after " + running());
		// Restarts the module for the tests that run later, and fetches the factory again from the
		// new start.
		scheduler.initialize();
		factory = SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_TRANSIENT);
		assertEquals("[up true, down true, after false]", seen.toString());
	}

	/**
	 * whether the registered transient scheduler accepts calls
	 */
	static boolean running() {
		try {
			// The resume is used only to see whether the registered scheduler answers or throws
			// ScheduleException.
			SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_TRANSIENT).resume(PausedByClass.class);
			return true;
		} catch (ScheduleException e) {
			return false;
		}
	}
}
