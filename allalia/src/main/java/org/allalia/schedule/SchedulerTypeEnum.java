package org.allalia.schedule;

/**
 * type of the schedulers supported
 */
public enum SchedulerTypeEnum {
	/**
	 * name() of each constant is its SchedulerFactory map key, so renaming a constant changes the
	 * key.
	 */
	SCHEDULER_PERSISTENT, 
	SCHEDULER_TRANSIENT;
}
