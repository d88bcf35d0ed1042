package org.allalia.schedule;

import java.util.Date;

/**
 *
 * interface to schedule.
 * this interface allows a request to scheduler to be created in advance and submitted later
 * 
 */
public interface IScheduleRequest {
	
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
	 * get unique key
	 */
	String getSchedulerKey();
	
	/**
	 * set scheduler key
	 * @param key
	 */
	void setSchedulerKey(String key);

	/**
	 * schedule at once
	 * 
	 * @param executionTime
	 */
	void executeAt(Date executionTime);

	/**
	 * schedule cron
	 * 
	 * @param startTime
	 * @param endTime
	 * @param cronExpression
	 */
	void executeCron(Date startTime, Date endTime, String cronExpression);

	/**
	 * schedule recurring
	 * 
	 * @param startTime
	 * @param endTime
	 * @param repeatCount
	 * @param intervalSec
	 */
	void executeRecur(Date startTime, Date endTime, int repeatCount, long intervalSec);

	/**
	 * apply this request to the schedule passed in
	 * 
	 * @param sched
	 * @throws ScheduleException
	 */
	void schedule(ISchedule sched) throws ScheduleException;
}
