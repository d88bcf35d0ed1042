package org.allalia.schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;

/**
 *
 * Schedule data interface. A schedule defines a schedule and carries all parameters 
 * passed to the execution context.
 */
public interface ISchedule extends Serializable {

	/**
	 * Passed as repeatCount to executeRecur to keep repeating with no count limit; an end time, if
	 * given, still applies.
	 */
	static final int REPEAT_INDEFINITELY = -1;

	/**
	 * This is null, so it is only a readable way to pass "no end time" to the execute methods.
	 * Comparing against it is a null check.
	 */
	static final Date NO_END_DATE = null;

	/**
	 * Value 0 is shared by both families. It can be given to setSimpleMisFireInstruction or
	 * setCronMisFireInstruction.
	 */
	public static final int MISFIRE_INSTRUCTION_SMART_POLICY = 0;

	/**
	 * The simple and cron numbers overlap: 1 also means CRON_MISFIRE_INSTRUCTION_FIRE_ONCE_NOW and
	 * 2 also means CRON_MISFIRE_INSTRUCTION_DO_NOTHING. A bare int does not say which family it
	 * belongs to, so always pass it to the setter that matches the kind of schedule. Simple values
	 * run 0 to 5, and MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT repeats 5.
	 */
	public static final int SIMPLE_MISFIRE_INSTRUCTION_FIRE_NOW = 1;

	/**
	 * <p>
	 * Instructs the <code>{@link Scheduler}</code> that upon a mis-fire
	 * situation, the <code>{@link SimpleSchedule}</code> wants to be
	 * re-scheduled to "now" (even if the associated <code>Schedule</code>
	 * 's end-time will have to be thrown away in order to accomplish this.
	 * Note that using this instruction may cause the <code>Schedule</code>
	 * to fire more than the requested repeat-count.
	 * </p>
	 */
	public static final int SIMPLE_MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT = 2;

	/**
	 * <p>
	 * Instructs the <code>{@link Scheduler}</code> that upon a mis-fire
	 * situation, the <code>{@link SimpleSchedule}</code> wants to be
	 * re-scheduled to "now" (even if the associated <code>Schedule</code>
	 * 's end-time will have to be thrown away in order to accomplish this.
	 * Note that using this instruction may result in the schedule firing the
	 * "all but one of the initial set of fire-times that were missed out.
	 * </p>
	 */
	public static final int SIMPLE_MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT = 3;

	/**
	 * <p>
	 * Instructs the <code>{@link Scheduler}</code> that upon a mis-fire
	 * situation, the <code>{@link SimpleSchedule}</code> wants to be
	 * re-scheduled to the next scheduled time-after-now with remaining repeat count..
	 * </p>
	 */
	public static final int SIMPLE_MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT = 4;

	/**
	 * <p>
	 * Instructs the <code>{@link Scheduler}</code> that upon a mis-fire
	 * situation, the <code>{@link SimpleSchedule}</code> wants to be
	 * re-scheduled to the next scheduled time-after-now with existing repeat count. 
	 * </p>
	 */
	public static final int SIMPLE_MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT = 5;

	/**
	 * same value as SIMPLE_MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT
	 */
	static final int MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT = 5;

	/**
	 * Instructs the <code>{@link Scheduler}</code> that upon a
	 * mis-fire situation, the <code>{@link CronSchedule}</code> wants
	 * to be re-scheduled to "now" (even if the associated
	 * <code>Schedule</code> 's end-time will have to be thrown away
	 * in order to accomplish this), but will not <em>repeat</em> the
	 * next firings. For other <code>Schedule</code>
	 * implementations, this is the equivalent of
	 * <code>MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT</code>.
	 */
	public static final int CRON_MISFIRE_INSTRUCTION_FIRE_ONCE_NOW = 1;

	/**
	 * <p>
	 * Instructs the <code>{@link Scheduler}</code> that upon a mis-fire
	 * situation, the <code>{@link CronSchedule}</code> wants to have
	 * nothing done (thus, with the <code>{@link CronSchedule}</code>,
	 * it will fire at the next scheduled time after 'now').
	 * </p>
	 */
	public static final int CRON_MISFIRE_INSTRUCTION_DO_NOTHING = 2;

	/**
	 * schedule execution at once
	 * 
	 * @param executionTime
	 * @throws ScheduleException
	 */
	public abstract void executeAt(Date executionTime) throws ScheduleException;

	/**
	 * schedule execution recurring
	 * 
	 * @param startTime
	 * @param endTime
	 * @param repeatCount
	 * @param intervalSec
	 * @throws ScheduleException
	 */
	public abstract void executeRecur(Date startTime, Date endTime, int repeatCount, long intervalSec)
	throws ScheduleException;

	/**
	 * schedule execution on cron schedule
	 * 
	 * @param startTime
	 * @param endTime
	 * @param cronExpression
	 * @throws ScheduleException
	 */
	public abstract void executeCron(Date startTime, Date endTime, String cronExpression)
	throws ScheduleException;

	/**
	 * schedule execution on cron schedule
	 * 
	 * @param startTime
	 * @param endTime
	 * @param cronExpression
	 * @param misfireInstruction
	 * @throws ScheduleException
	 */
	void executeCron(Date startTime, Date endTime, String cronExpression, int misfireInstruction)
	throws ScheduleException;

	/**
	 * schedule execution recurring, excluding a date
	 * 
	 * @param startTime
	 * @param endTime
	 * @param intervalSec
	 * @param excludeDate
	 * @throws ScheduleException
	 */
	public abstract void executeExclude(Date startTime, Date endTime, long intervalSec, Date excludeDate)
	throws ScheduleException;

	/**
	 * pause all jobs under this schedule only 
	 * @throws ScheduleException
	 */
	public abstract void pause() throws ScheduleException;

	/**
	 * resume all jobs under this schedule only
	 * @throws ScheduleException
	 */
	public abstract void resume() throws ScheduleException;

	/**
	 * clear out all jobs register with this schedule from its parent scheduler
	 */
	public void clear();

	/**
	 * get the next execution time given this schedule
	 * 
	 * @return
	 */
	public abstract Date getNextExecutionTime();

	/**
	 * get the final execution time given this schedule
	 * 
	 * @return
	 */
	public abstract Date getFinalExecutionTime();

	/**
	 * get the previous execution time given this schedule
	 * 
	 * @return
	 */
	public abstract Date getPrevExecutionTime();

	/**
	 * get the chain of execution times given this schedule
	 * 
	 * @return
	 */
	public abstract Enumeration getExecutionTimes();

	/**
	 * get the data context attached with this schedule
	 * @return
	 */
	public abstract IExecutionContext getContext();

	/**
	 * Set the instruction the <code>Scheduler</code> should be given for
	 * handling misfire situations for real jobs ("repeat count"
	 * setting).
	 */
	public void setSimpleMisFireInstruction(int instruction);

	/**
	 * The misfire instruction set on the schedule.
	 */
	public int getSimpleMisFireInstruction();

	/**
	 * Holds one of the CRON_MISFIRE_INSTRUCTION_* values or MISFIRE_INSTRUCTION_SMART_POLICY. It
	 * is kept apart from the simple instruction because the same numbers mean different things in
	 * each family.
	 */
	public void setCronMisFireInstruction(int instruction);

	/**
	 * Returns the value last given to setCronMisFireInstruction, independent of the simple
	 * instruction.
	 */
	public int getCronMisFireInstruction();

	/**
	 * set a description for user to find this schedule
	 * @param description
	 */
	public void setDescription(String description);

	/**
	 * get a description for user to find this schedule
	 * @return
	 */
	public String getDescription();

	/**
	 * check if this schedule is currently scheduled
	 * @return
	 */
	boolean isScheduled();
}
