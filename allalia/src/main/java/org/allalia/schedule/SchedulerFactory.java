package org.allalia.schedule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.allalia.util.nanoxml.XMLElement;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * external scheduler factory
 * 
 * each factory instance will be added to the map by its key.
 * each key can use a different scheduler implementation.
 *
 * You MUST add a third party library instance as an instance of this scheduler
 * before you can use it.
 */
public abstract class SchedulerFactory {

	/**
	 * key for the scheduler with persistence capability
	 */
	public static final String SCHEDULER_PERSISTENT = SchedulerTypeEnum.SCHEDULER_PERSISTENT.name();

	/**
	 * key for volatile scheduler
	 */
	public static final String SCHEDULER_TRANSIENT = SchedulerTypeEnum.SCHEDULER_TRANSIENT.name();

	/**
	 * scheduler map to obtain a scheduler instance
	 */
	private static final HashMap<String, SchedulerFactory> SCHEDULERMAP = new HashMap<String, SchedulerFactory>();

	static Category logger = Logger.getLogger(SchedulerFactory.class);

	/**
	 * get an instance of the scheduler for a key
	 * @param key
	 * @return
	 */
	public static synchronized SchedulerFactory getInstance(String key) {
		// An unknown key throws IllegalArgumentException rather than returning null, so the
		// instance must be added first.
		if (!SCHEDULERMAP.containsKey(key)) {
			throw new IllegalArgumentException("Scheduler " + key + " doesn't exist");
		}
		return SCHEDULERMAP.get(key);
	}

	/**
	 * get an instance of the scheduler for a type
	 * @param type
	 * @return
	 */
	public static SchedulerFactory getInstance(SchedulerTypeEnum type) {
		return getInstance(type.name());
	}

	/**
	 * add an existing scheduler instance.
	 * please use proper wrapping for the third party library you are using
	 * @param key
	 * @param scheduler
	 */
	public static void addInstance(String key, Object scheduler) {
		// Defaults to non-transient, so a Quartz scheduler added here also gets the cleanup
		// listener.
		addInstance(key, scheduler, false);
	}

	/**
	 * add an existing scheduler instance.
	 * please use proper wrapping for the third party library you are using
	 * if this is a non transient quartz scheduler, the job listener will be registered too
	 * @param key
	 * @param scheduler
	 */
	public static synchronized void addInstance(String key, Object scheduler, boolean isTransient) {
		// Every scheduler object, whatever its type, is wrapped in a QuartzScheduler.
		QuartzScheduler s = new QuartzScheduler();
		s.setThirdPartyScheduler(scheduler);
		s.setTransient(isTransient);
		// Only non-transient Quartz schedulers get JobCleanupListener. If adding it fails, the
		// error is logged and the scheduler is still registered.
		if (!isTransient && scheduler instanceof Scheduler) {
			try {
				((Scheduler)scheduler).addGlobalJobListener(new JobCleanupListener());
			} catch (SchedulerException e) {
				logger.log(Level.ERROR, e);
			}
		}
		// Adding under an existing key replaces the earlier wrapper without shutting it down.
		SCHEDULERMAP.put(key, s);
	}

	/**
	 * schedule a schedulable
	 * 
	 * @param sched
	 * @throws ScheduleException
	 */
	public abstract void schedule(Schedulable sched) throws ScheduleException;

	/**
	 * cancel schedule for a schedulable
	 * NOTE: you need to remove schedule first. otherwise jobs get re-scheduled when system restarts
	 * @param sched
	 * @throws ScheduleException
	 */
	public abstract void cancel(Schedulable sched) throws ScheduleException;

	/**
	 * pause a job
	 * 
	 * @param sched
	 */
	public abstract void pause(Schedulable sched) throws ScheduleException;

	/**
	 * resume a job
	 * 
	 * @param sched
	 */
	public abstract void resume(Schedulable sched) throws ScheduleException;

	/**
	 * interrupt a job
	 * 
	 * @param sched
	 */
	public abstract void interrupt(Schedulable sched) throws ScheduleException;

	/**
	 * re-schedule a schedulable
	 * @param sched
	 * @throws ScheduleException
	 */
	public abstract void reschedule(Schedulable sched) throws ScheduleException;

	/**
	 * get a schedule object for schedulable and its schedule key
	 * @param jobName
	 * @return
	 */
	public abstract ISchedule createSchedule(String jobName) throws ScheduleException;

	/**
	 * pause all jobs registered under this scheduler
	 * @throws ScheduleException
	 */
	public abstract void pause() throws ScheduleException;

	/**
	 * resume all jobs registered under this scheduler
	 * @throws ScheduleException
	 */
	public abstract void resume() throws ScheduleException;

	/**
	 * pause all jobs under a schedulable class
	 * @param clazz
	 * @throws ScheduleException
	 */
	public abstract void pause(Class clazz) throws ScheduleException;

	/**
	 * resume all jobs under a schedulable class
	 * @param clazz
	 * @throws ScheduleException
	 */
	public abstract void resume(Class clazz) throws ScheduleException;

	/**
	 * TransientSchedulerModule calls this after the underlying Quartz scheduler has already been
	 * started.
	 */
	public abstract void start() throws ScheduleException;

	/**
	 * shutdown this scheduler
	 * @throws ScheduleException
	 */
	public abstract void shutdown() throws ScheduleException;

	/**
	 * get a list of schedules that have been registered
	 * @param schedulable
	 * @return
	 * @throws ScheduleException
	 */
	public abstract List<ISchedule> getSchedules(Schedulable schedulable)
	throws ScheduleException;
	
	/**
	 * SchedulerComponentStatus sets a schedulerName attribute on the returned element, so it must
	 * not be null.
	 */
	public abstract XMLElement getStatsXml(); 

	/**
	 * get names of schedulers
	 * @return
	 */
	public static final synchronized Set<String> getExistingSchedulerNames() {
		// A copy taken under addInstance's lock, so it can be iterated while schedulers are added.
		return new HashSet<String>(SCHEDULERMAP.keySet());
	}
}
