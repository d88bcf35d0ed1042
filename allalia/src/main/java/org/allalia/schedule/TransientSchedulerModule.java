/*
 * Provides one shared startup module that brings up an in-memory Quartz scheduler and stops it at
 * shutdown. Any TransientSchedulerModule object returns the same inner module from getModule. At
 * initialize a volatile Quartz scheduler with five worker threads is created, registered with
 * SchedulerFactory as transient, and started; an error there becomes InitializationException,
 * while shutdown errors are only logged.
 */
package org.allalia.schedule;

import org.allalia.initialization.BaseInitializable;
import org.allalia.initialization.BaseModule;
import org.allalia.initialization.InitializationException;
import org.allalia.util.Log4jProxy;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.DirectSchedulerFactory;

/**
 * Quartz dependency module for the transient (volatile) scheduler
 * 
 */
public class TransientSchedulerModule {

	static Log4jProxy logger = Log4jProxy.getInstance(TransientSchedulerModule.class);
	private static TransientSchedulerModuleInner s_Module = null;

	/**
	 * public constructor that guards the singleton reference of this
	 * dependency module
	 */
	public TransientSchedulerModule() {
		init();
	}

	private synchronized void init() {
		if(s_Module == null) {
			s_Module = new TransientSchedulerModuleInner();
		}
	}

	public BaseModule getModule() {
		return s_Module;
	}

	private class TransientSchedulerModuleInner extends BaseModule {
		private TransientSchedulerModuleInner() {
			super();
			addInitializable(new BaseInitializable() {
				@Override
				protected void initialize() {
					try {
						// Five worker threads, so at most five jobs run at the same time.
						initTransientScheduler(5);
					} catch (ScheduleException e) {
						logger.fatal("Scheduler failed to initialize", e);
						throw new InitializationException(e);
					}
				}
				@Override
				protected void shutdown() {
					try {
						SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_TRANSIENT).shutdown();
					} catch (ScheduleException e) {
						logger.error("Failed to shutdown scheduler " + SchedulerTypeEnum.SCHEDULER_TRANSIENT, e);
					}
				}
			});
		}
	}

	/**
	 * init transient scheduler
	 * 
	 * @param threadCount
	 * @throws ScheduleException
	 */
	private static final void initTransientScheduler(int threadCount) throws ScheduleException {
		try {
			// The scheduler is created under Quartz's default name and then fetched by that name
			// to get the instance.
			DirectSchedulerFactory.getInstance().createVolatileScheduler(threadCount);
			Scheduler scheduler = DirectSchedulerFactory.getInstance().getScheduler(DirectSchedulerFactory.DEFAULT_SCHEDULER_NAME);
			// Marked transient, so SchedulerFactory attaches no job cleanup listener to it.
			SchedulerFactory.addInstance(SchedulerFactory.SCHEDULER_TRANSIENT, scheduler, true);
			// The Quartz scheduler is started first, then start is called on the registered
			// wrapper.
			scheduler.start();
			logger.info("Transient scheduler started...");
			SchedulerFactory.getInstance(SchedulerFactory.SCHEDULER_TRANSIENT).start();
		} catch (SchedulerException e) {
			throw new ScheduleException(e);
		}
	}
}
