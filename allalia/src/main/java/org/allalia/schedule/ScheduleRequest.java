/*
 * Records one scheduling call (a one-off time, a cron expression or a fixed-interval recurrence)
 * so it can be replayed on an ISchedule later. Each execute* method stores a type tag and its
 * arguments in an Object array; schedule then looks up the matching public method on the
 * schedule's class by reflection and invokes it with that array.
 */
package org.allalia.schedule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.UUID;

import org.allalia.util.StringUtil;

/**
 * schedule request implementation
 *
 */
public class ScheduleRequest implements IScheduleRequest {

	/**
	 * Selects which ISchedule method schedule will invoke.
	 */
	enum ExecType {
		AT, CRON, RECUR
	}

	/**
	 * unique key with module scope
	 */
	private String schedulerKey;

	private ExecType type;

	/**
	 * Arguments in the exact order of the target method's parameters.
	 */
	private Object[] data;
	
	private String desc;
	
	public ScheduleRequest(String schedulerKey) {
		super();
		this.schedulerKey = schedulerKey;
	}

	/**
	 * Each execute* call overwrites the previous type and arguments, so only the last one is
	 * applied.
	 */
	public void executeAt(Date executionTime) {
		type = ExecType.AT;
		data = new Object[] {executionTime};
	}

	public void executeCron(Date startTime, Date endTime, String cronExpression) {
		type = ExecType.CRON;
		data = new Object[] {startTime, endTime, cronExpression};
	}

	public void executeRecur(Date startTime, Date endTime, int repeatCount, long intervalSec) {
		type = ExecType.RECUR;
		// repeatCount and intervalSec are boxed to Integer and Long here; Method.invoke unboxes
		// them back to the int and long parameters, e.g. (start, end, 3, 60L) becomes {start, end,
		// 3, 60L}.
		data = new Object[] {startTime, endTime, repeatCount, intervalSec};
	}

	/**
	 * returns the key of the scheduler
	 * @return name of the scheduler
	 */
	public String getSchedulerKey() {
		return schedulerKey;
	}

	public void schedule(ISchedule schedule) throws ScheduleException {
		// No execute* method has been called yet.
		if (type == null) {
			throw new ScheduleException("No schedule set");
		}
		Method m = null;
		try {
			switch (type) {
			case AT:
				m = schedule.getClass().getMethod("executeAt", new Class[] {Date.class});
				break;
			case CRON:
				m = schedule.getClass().getMethod("executeCron", new Class[] {Date.class, Date.class, String.class});
				break;
			case RECUR:
				m = schedule.getClass().getMethod("executeRecur", new Class[] {Date.class, Date.class, int.class, long.class});
				break;
			default:
				throw new ScheduleException("No schedule set");
			}
			// An exception thrown by the schedule method itself arrives wrapped in
			// InvocationTargetException and is wrapped again as ScheduleException.
			m.invoke(schedule, data);
		} catch (SecurityException e) {
			throw new ScheduleException(e);
		} catch (NoSuchMethodException e) {
			throw new ScheduleException(e);
		} catch (IllegalArgumentException e) {
			throw new ScheduleException(e);
		} catch (IllegalAccessException e) {
			throw new ScheduleException(e);
		} catch (InvocationTargetException e) {
			throw new ScheduleException(e);
		}
	}

	/**
	 * set scheduler key
	 * @param key
	 */
	public void setSchedulerKey(String key) {
		this.schedulerKey = key;
	}
	
	/**
	 * get description
	 */
	public String getDescription() {
		// With no description set, a new random UUID is made on every call, so two calls return
		// different strings.
		return StringUtil.isNullOrEmpty(desc) ? UUID.randomUUID().toString() : desc;
	}
	
	/**
	 * set description
	 */
	public void setDescription(String description) {
		desc = description;
	}
}
