/*
 * Runs PersistentSchedulerModule against HSQL databases. Each test builds the module with
 * setDatabase and getModule, initializes it, and works through the persistent SchedulerFactory.
 * One test reads the Quartz job table directly and waits for a fire, and one expects initialize to
 * fail. Another shuts both the module and a file database down, then starts again to read the
 * stored schedule back. setUp restores the config root before every test, and tearDown shuts the
 * module down after it.
 */
package org.allalia.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.allalia.RuntimeContext;
import org.allalia.dal.ConnectionHelper;
import org.allalia.dal.HsqlDatabaseType;
import org.allalia.initialization.BaseModule;
import org.allalia.initialization.InitializationException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the persistent scheduler module on HSQL databases, with the shipped configuration.
 * The module is one per JVM, so each test sets its database and shuts the module down after.
 */
public class PersistentSchedulerModuleTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * An in-memory database with the last flag true; the refusing test uses the same form with
	 * false.
	 */
	private static final HsqlDatabaseType MEM_DB = new HsqlDatabaseType("jdbc:hsqldb:mem:persist", "SA", "", true);

	private static HsqlDatabaseType fileDb;

	private BaseModule module;

	/**
	 * counts its fires and keeps the parameter it saw
	 */
	public static class CountingJob extends BaseSchedulable {
		/**
		 * A count of one, so await returns on the first fire. parm is volatile because the
		 * scheduler thread writes it and the test thread reads it.
		 */
		final CountDownLatch fired = new CountDownLatch(1);
		volatile String parm;

		public void execute(IExecutionContext ctx) {
			parm = ctx.getStringParm("p", null);
			fired.countDown();
		}
	}

	@Before
	public void setUp() {
		// Reset before each test because one test clears the root, and initialize needs it.
		RuntimeContext.setConfigRoot(PersistentSchedulerModule.class.getResource("/org/allalia/config/"));
	}

	@After
	public void tearDown() {
		if (module != null) {
			module.shutdown();
		}
	}

	@AfterClass
	public static void closeFileDb() throws Exception {
		if (fileDb != null) {
			// SHUTDOWN closes the file database; this runs before the class rule deletes the
			// temporary folder that holds its files.
			ConnectionHelper.executeUpdate(fileDb, "SHUTDOWN");
		}
	}

	private static SchedulerFactory persistent() {
		return SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_PERSISTENT);
	}

	/**
	 * schedule the job once at the given time, with parameter p
	 */
	private static void scheduleAt(CountingJob job, Date at) throws Exception {
		ISchedule schedule = persistent().createSchedule("test");
		schedule.executeAt(at);
		schedule.getContext().setStringParm("p", "v");
		job.addSchedule(schedule);
		persistent().schedule(job);
	}

	@Test
	public void jobIsStoredAndFires() throws Exception {
		module = new PersistentSchedulerModule().setDatabase(MEM_DB).getModule();
		module.initialize();
		CountingJob job = new CountingJob();
		// Scheduled two seconds ahead, so the count below runs before the fire. A one-shot job can
		// be deleted after its fire, as JobCleanupListener does when the job data asks for it.
		scheduleAt(job, new Date(System.currentTimeMillis() + 2000L));

		Connection con = ConnectionHelper.getConnection(MEM_DB);
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT COUNT(*) FROM QRTZ_JOB_DETAILS WHERE JOB_GROUP = ?");
			// The job group is expected to be the schedulable's class name.
			stmt.setString(1, CountingJob.class.getName());
			ResultSet rs = stmt.executeQuery();
			rs.next();
			assertEquals(1, rs.getInt(1));
		} finally {
			ConnectionHelper.cleanupDBResources(null, null, con);
		}
		assertTrue("job did not fire", job.fired.await(20, TimeUnit.SECONDS));
		// The parameter set on the schedule context reaches the job when it fires.
		assertEquals("v", job.parm);
	}

	@Test
	public void refusesDatabaseNotSharedOrNoConfigRoot() {
		module = new PersistentSchedulerModule()
				.setDatabase(new HsqlDatabaseType("jdbc:hsqldb:mem:single", "SA", "", false)).getModule();
		assertRefused();
		new PersistentSchedulerModule().setDatabase(MEM_DB);
		// Without a config root, initialize must fail as well.
		RuntimeContext.setConfigRoot(null);
		assertRefused();
	}

	private void assertRefused() {
		try {
			module.initialize();
			fail("initialized");
		} catch (InitializationException expected) {
		}
	}

	@Test
	public void restartFindsStoredJobs() throws Exception {
		// Kept in the static field so that closeFileDb shuts it down after the class.
		fileDb = new HsqlDatabaseType("jdbc:hsqldb:file:" + folder.getRoot() + "/db", "SA", "", true);
		module = new PersistentSchedulerModule().setDatabase(fileDb).getModule();
		module.initialize();
		QuartzScheduler first = (QuartzScheduler) persistent();
		CountingJob job = new CountingJob();
		// A day ahead, so the job cannot fire and stays stored across the restart.
		Date at = new Date(System.currentTimeMillis() + 86400000L);
		scheduleAt(job, at);
		Date next = job.getSchedules().get(0).getNextExecutionTime();

		module.shutdown();
		// first is the QuartzScheduler from before the restart; the module's shutdown must have
		// shut down its Quartz scheduler.
		assertTrue(first.scheduler.isShutdown());
		// close the database, so the new start reads it back from its files
		ConnectionHelper.executeUpdate(fileDb, "SHUTDOWN");
		module.initialize();

		List<ISchedule> stored = persistent().getSchedules(job);
		assertEquals(1, stored.size());
		// The schedule read back from the files has the same next fire time and parameter as the
		// one stored.
		assertEquals(next, stored.get(0).getNextExecutionTime());
		assertEquals("v", stored.get(0).getContext().getStringParm("p", null));
	}
}
