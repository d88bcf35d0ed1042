package org.allalia.schedule;

import java.util.List;

import org.allalia.dal.Locatable;

/**
 * interface to be implemented by any object that needs to be scheduled.
 *
 */
public interface Schedulable extends Locatable {

	/**
	 * execute method with execution context parameters
	 * @param ctx
	 */
	void execute(IExecutionContext ctx);

	/**
	 * interrupt this job
	 */
	void interrupt();

	/**
	 * schedules to be scheduled in scheduler
	 * @return
	 */
	public List<ISchedule> getSchedules();

	/**
	 * add schedule
	 * @param schedule
	 */
	public void addSchedule(ISchedule schedule);

	/**
	 * remove a schedule
	 * @param schedule
	 */
	public void removeSchedule(ISchedule schedule);

}
