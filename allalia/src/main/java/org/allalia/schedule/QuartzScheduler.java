/*
 * Adapts the SchedulerFactory contract to a Quartz Scheduler supplied through
 * setThirdPartyScheduler, which must be set before any other call. A Schedulable's QuartzSchedule
 * objects collect triggers and exclusion ranges, and schedule() turns each one into a Quartz job
 * in the group named after the Schedulable's class, with one renamed trigger per collected
 * trigger. When a trigger fires, QuartzJob reads the job's data map, skips fire times that fall
 * inside an exclusion range, finds the Schedulable again from its stored locator string and calls
 * its execute method with a QuartzExecutionContext that wraps the same map. Cancel, pause, resume
 * and interrupt load stored schedules by the Schedulable's key when it holds none in memory.
 */
package org.allalia.schedule;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.log4j.Level;
import org.allalia.dal.LocatorUtil;
import org.allalia.util.DateUtil;
import org.allalia.util.Log4jProxy;
import org.allalia.util.NetUtil;
import org.allalia.util.StringUtil;
import org.allalia.util.nanoxml.XMLElement;
import org.quartz.CronTrigger;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.StatefulJob;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

/**
 * scheduler implementation based on quartz
 * 
 */
public class QuartzScheduler extends SchedulerFactory {

	private static final Log4jProxy _log =Log4jProxy.getLogger(QuartzScheduler.class);
	/**
	 * Shared source of the random seconds offset that executeCron puts into a cron expression's
	 * first field.
	 */
	private static final Random s_random = new Random();
	
	/**
	 * When true, the warning about job names longer than 80 characters is skipped, though the name
	 * is still trimmed.
	 */
	boolean isTransient;
	/**
	 * Quartz scheduler that every operation here forwards to, including the inner QuartzSchedule's
	 * pause, resume and stored-job constructor.
	 */
	Scheduler scheduler;
	/**
	 * One formatter per thread, as jobs fire on several threads and SimpleDateFormat is not
	 * thread-safe.
	 */
	static final ThreadLocal<SimpleDateFormat> fmt = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};
	
	/**
	 * @see org.allalia.schedule.SchedulerFactory#schedule(org.allalia.schedule.Schedulable)
	 */
	public void schedule(Schedulable schedulable) throws ScheduleException {
		// Each schedule must be a QuartzSchedule that is not yet scheduled; a second call on the
		// same schedule throws, so reschedule cancels first.
		List<ISchedule> schedules = schedulable.getSchedules();
		if (schedules != null) {
			int size = schedules.size();
			for (int i=0; i<size; i++) {
				try {
					// A SchedulerException from any schedule is logged and rethrown, so schedules
					// earlier in the list stay registered while later ones are not.
					QuartzSchedule schl = (QuartzSchedule) schedules.get(i);
					if (schl.isScheduled()) {
						throw new UnsupportedOperationException("job already scheduled, should use reschedule instead");
					}
					
					// create job
					String jobName =
							Long.toString(System.nanoTime()) + '.' + schedulable.getKey();
					// job name is limited to 80 characters
					if (!isTransient && jobName.length() > 80) {
						logger.log(Level.WARN, "schedule job name too long, max length 80 character " + jobName);
					}
					// The name is the current nanoTime, a dot and the Schedulable's key, for
					// example "123456789.order42"; getSchedules later finds the job again by the
					// text after the first dot.
					jobName = StringUtil.trimToLength(jobName, 80);
					// The class name is the job group, which is what pause(Class) and
					// resume(Class) act on.
					String jobGroup = schedulable.getClass().getName();
					JobDetail job = new JobDetail(jobName, jobGroup, QuartzJob.class);
					job.setDescription(schl.getDescription());
					
					// metadata
					QuartzExecutionContext ctx = (QuartzExecutionContext)schl.getContext();
					List excludedTimes = schl.getExcludedTime();
					if (excludedTimes != null && !excludedTimes.isEmpty()) {
						ctx.setStringParm(QuartzSchedule.EXCLUDED_TIME, StringUtil.join(excludedTimes, ","));
					}
					// A schedule with exactly one trigger is flagged for clean up after firing;
					// any other trigger count stores false.
					if (schl.getTriggers().size() == 1) {
						ctx.setBooleanParm(CLEANUPAFTERFIRE, true);
					} else {
						ctx.setBooleanParm(CLEANUPAFTERFIRE, false);
					}
					// The locator string is what QuartzJob.execute uses to find the Schedulable
					// again when the trigger fires.
					ctx.setStringParm(IExecutionContext.SCHEDULABLE_ID, LocatorUtil.getLocatableString(schedulable));
					// The schedule's own context map becomes the job data, so parameters set
					// before scheduling reach the job at fire time.
					job.setJobDataMap(ctx.getData());

					// add job
					scheduler.addJob(job, true);
					// Storing the job marks the schedule as scheduled, which cancel, pause and
					// resume rely on.
					schl.setJob(job);
					
					// add trigger
					int tcounter = 0;
					for (Iterator iter = schl.getTriggers().iterator(); iter.hasNext();) {
						Trigger t = (Trigger)iter.next();
						// The placeholder names set when each trigger was built are replaced here:
						// the group is the job name and the names run jobName.0, jobName.1 and so
						// on in list order.
						t.setGroup(jobName);
						t.setJobName(jobName);
						t.setJobGroup(jobGroup);
						t.setName(jobName + '.' + Integer.toString(tcounter++));
						// The schedule's misfire value for the trigger type overrides the one set
						// when the trigger was built, including the do-nothing value executeCron
						// sets.
						if (t instanceof SimpleTrigger) {
							t.setMisfireInstruction(schl.getSimpleMisFireInstruction());
						}
						else if (t instanceof CronTrigger) {
							t.setMisfireInstruction(schl.getCronMisFireInstruction());
						}
						scheduler.scheduleJob(t);
					}
				} catch (SchedulerException se) {
					_log.error("Failed to schedule " + schedulable.getClass().getName() + "," + schedulable.getKey(), se);
					throw new ScheduleException(se);
				}
			}
		}
	}

	public void cancel(Schedulable schedulable) throws ScheduleException
	{
        // With no schedules in memory, the stored jobs whose name ends in this Schedulable's key
        // are loaded and added to its list.
        if (schedulable.getSchedules().isEmpty()) {
            schedulable.getSchedules().addAll(getSchedules(schedulable));
        }

		for (Iterator iter = schedulable.getSchedules().iterator(); iter.hasNext();) 
		{
			try 
			{
				QuartzSchedule s = (QuartzSchedule)iter.next();
				// Schedules that were never scheduled have no Quartz job, so there is nothing to
				// delete.
				if (!s.isScheduled()) {
					continue;
				}
				JobDetail job = s.getJob();
				if (job != null) {
					// Deleting the job in Quartz also removes its triggers; clearing the job
					// afterwards lets schedule() accept this schedule again.
					scheduler.deleteJob(job.getName(), job.getGroup());
					s.setJob(null);
				}
			} catch (SchedulerException se) {
				_log.error("Failed to reschedule", se);
				throw new ScheduleException(se);
			}
		}
	}

    /**
     * Pauses the job of every schedule of this Schedulable, loading stored schedules first when
     * the list is empty; the first SchedulerException stops the loop and is rethrown.
     */
    public void pause(Schedulable schedulable) throws ScheduleException
    {
        if (schedulable.getSchedules().isEmpty()) {
            schedulable.getSchedules().addAll(getSchedules(schedulable));
        }

        for (Iterator iter = schedulable.getSchedules().iterator(); iter
                .hasNext();)
        {
            try
            {
                QuartzSchedule s = (QuartzSchedule) iter.next();
                JobDetail job = s.getJob();
                scheduler.pauseJob(job.getName(), job.getGroup());
            }
            catch (SchedulerException e)
            {
                _log.error("failed to pause(Schedulable)", e);
                throw new ScheduleException(e);
            }
        }
    }

    /**
     * Resumes the jobs that pause(Schedulable) paused, loading stored schedules first when the
     * list is empty.
     */
    public void resume(Schedulable schedulable) throws ScheduleException
    {
        if (schedulable.getSchedules().isEmpty()) {
            schedulable.getSchedules().addAll(getSchedules(schedulable));
        }

        for (Iterator iter = schedulable.getSchedules().iterator(); iter
                .hasNext();)
        {
            try
            {
                QuartzSchedule s = (QuartzSchedule) iter.next();
                JobDetail job = s.getJob();
                scheduler.resumeJob(job.getName(), job.getGroup());
            }
            catch (SchedulerException e)
            {
                _log.error("failed to resume(Schedulable)", e);
                throw new ScheduleException(e);
            }
        }
    }

    /**
     * Asks Quartz to interrupt running instances of each schedule's job; QuartzJob.interrupt does
     * nothing, so a running execute call is not stopped by this.
     */
    public void interrupt(Schedulable schedulable) throws ScheduleException
    {
        if (schedulable.getSchedules().isEmpty()) {
            schedulable.getSchedules().addAll(getSchedules(schedulable));
        }

        for (Iterator iter = schedulable.getSchedules().iterator(); iter
                .hasNext();)
        {
            try
            {
                QuartzSchedule s = (QuartzSchedule) iter.next();
                JobDetail job = s.getJob();
                scheduler.interrupt(job.getName(), job.getGroup());
            }
            catch (SchedulerException e)
            {
                _log.error("failed to resume(Schedulable)", e);
                throw new ScheduleException(e);
            }
        }
    }

	/**
	 * @see org.allalia.schedule.SchedulerFactory#reschedule(org.allalia.schedule.Schedulable)
	 */
	public void reschedule(Schedulable schedulable) throws ScheduleException {
		// Cancel must run first, since schedule() rejects any schedule that still holds a job.
		cancel(schedulable);
		schedule(schedulable);
	}

	/**
	 * The argument must be a Quartz Scheduler; any other type fails with a ClassCastException on
	 * this cast.
	 */
	public void setThirdPartyScheduler(Object s) {
		scheduler = (Scheduler) s;
	}


	public void setTransient(boolean isTransient)
	{
		this.isTransient = isTransient;
	}

	/**
	 * create schedule
	 */
	public ISchedule createSchedule(String description) throws ScheduleException {
		return new QuartzSchedule(description);
	}

	/**
	 * Pauses every job in the Quartz scheduler, not only those created here.
	 */
	public void pause() throws ScheduleException {
		try {
			scheduler.pauseAll();
		} catch (SchedulerException e) {
			_log.error("failed to pause()", e);
			throw new ScheduleException(e);
		}
	}

	public void resume() throws ScheduleException {
		try {
			scheduler.resumeAll();
		} catch (SchedulerException e) {
			_log.error("failed to resume()", e);
			throw new ScheduleException(e);
		}
	}

	/**
	 * Quartz fires no triggers until start has been called.
	 */
	public void start() throws ScheduleException {
		try {
			scheduler.start();
		} catch (SchedulerException e) {
			_log.error("failed to start()", e);
			throw new ScheduleException(e);
		}
	}

	public void shutdown() throws ScheduleException {
		try {
			scheduler.shutdown();
		} catch (SchedulerException e) {
			_log.error("failed to shutdown()", e);
			throw new ScheduleException(e);
		}
	}

	public void pause(Class schedulableKlass) throws ScheduleException {
		try {
			// Only Schedulable classes are accepted, since their class name is the job group that
			// schedule() uses; the IllegalArgumentException is not caught by the
			// SchedulerException handler.
			if (Schedulable.class.isAssignableFrom(schedulableKlass)) {
				scheduler.pauseJobGroup(schedulableKlass.getName());
			} else {
				throw new IllegalArgumentException("can't pause a non Schedulable class");
			}
		} catch (SchedulerException e) {
			_log.error("failed to pause(Class)", e);
			throw new ScheduleException(e);
		}
	}

	public void resume(Class schedulableKlass) throws ScheduleException {
		try {
			if (Schedulable.class.isAssignableFrom(schedulableKlass)) {
				scheduler.resumeJobGroup(schedulableKlass.getName());
			} else {
				throw new IllegalArgumentException("can't resume a non Schedulable class");
			}
		} catch (SchedulerException e) {
			_log.error("failed to resume(Class)", e);
			throw new ScheduleException(e);
		}
	}

	/**
	 * schedule job object
	 *
	 */
	public final static class QuartzJob implements StatefulJob, InterruptableJob {

		/**
		 * Quartz creates an instance of this class for each firing. Because it is a StatefulJob,
		 * Quartz does not run the same job concurrently, and changes made to the data map during
		 * execution are kept for the next firing.
		 */
		public void execute(JobExecutionContext context)
		throws JobExecutionException {

			try {
	            // get execution time
	            JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
	            // The scheduled fire time rather than the actual start time is tested, so a late
	            // firing is judged by the slot it was meant for.
	            Date executionTime = context.getScheduledFireTime();
	            // check for exclusion
	            if (jobDataMap.containsKey(QuartzScheduler.QuartzSchedule.EXCLUDED_TIME)
	                    && isExcluded(executionTime, jobDataMap.getString(QuartzScheduler.QuartzSchedule.EXCLUDED_TIME)))
	            {
	                return; // do nothing if job execution time excluded
	            }

	            // retrieve schedulable
				String locatableStr = jobDataMap.getString(IExecutionContext.SCHEDULABLE_ID);
				// Any failure here or in execute, including a locator that finds nothing, is
				// logged and wrapped in a JobExecutionException for Quartz.
				Schedulable schedulable = (Schedulable) LocatorUtil.findByLocatableString(locatableStr);
				
				// perform job
				QuartzExecutionContext ctx = new QuartzExecutionContext(jobDataMap);
				_log.debug(" name " + schedulable.getClass().getName());
				schedulable.execute(ctx);
				_log.debug(" scheduler trigger completed ");
			} catch (Exception e) {
				_log.error(e);
				throw new JobExecutionException(e);
			}
		}

        public void interrupt() {
            // no-op
        }

        /**
         * Reads the comma separated string in groups of four: start, end, repeat interval in
         * seconds and last end, all as millisecond or second numbers written by executeExclude. It
         * returns true if the time falls in the base range or in any repeat of it.
         */
        private boolean isExcluded(Date d, String excludeStr)
        {
            if (excludeStr == null) {
                return false;
            }
            long dmilli = d.getTime();
            List excludes = StringUtil.split(excludeStr, ",");
            int size = excludes.size();
            for (int i=0;i<size; i+=4) {
                long start = Long.parseLong((String)excludes.get(i));
                long end = Long.parseLong((String)excludes.get(i+1));
                long interval = Long.parseLong((String)excludes.get(i+2));
                long excludeEnd = Long.parseLong((String)excludes.get(i+3));
                // skip if exclude range not valid
                if (start>dmilli || (excludeEnd > 0 && dmilli>excludeEnd)) {
                    continue;
                }
                // check base range
                if (dmilli>=start && dmilli<=end) {
                    return true;
                }
                // check while loop range
                if (interval>0) {
                    // Each repeat is the range length plus the gap. For example, start 1000, end
                    // 2000 and interval 10 give a distance of 11000; time 12500 gives m 1 and nend
                    // 13000, so it is excluded, while 13500 is not.
                    long distance = (end-start) + interval * 1000L;
                    // Integer division picks the repeat whose window starts at or before this
                    // time; start is already known to be no later than dmilli.
                    long m = (dmilli - start) / distance;
                    long nend = end + m * distance;
                    if (dmilli<=nend) {
                        return true;
                    }
                }
            }
            return false;
        }
	}

	/**
	 * execution context object
	 *
	 */
	public static class QuartzExecutionContext implements IExecutionContext {
		private static final long serialVersionUID = 3272333911295610737L;
		private JobDataMap data;

		/**
		 * A fresh empty map, used by new schedules and by QuartzSchedule.clear.
		 */
		QuartzExecutionContext() {
			data = new JobDataMap();
		}

		/**
		 * Wraps an existing map without copying, so changes made through this context write into
		 * that job data map.
		 */
		QuartzExecutionContext(JobDataMap data) {
			this.data = data;
		}

		public int getIntParm(String name, int defVal) {
			return data.containsKey(name) ? data.getInt(name) : defVal;
		}

		public void setIntParm(String name, int val) {
			this.data.put(name, val);
		}

		public long getLongParm(String name, long defVal) {
			return data.containsKey(name) ? data.getLong(name) : defVal;
		}

		public void setLongParm(String name, long val) {
			this.data.put(name, val);
		}

		public double getDoubleParm(String name, double defVal) {
			return data.containsKey(name) ? data.getDouble(name) : defVal;
		}

		public void setDoubleParm(String name, double val) {
			this.data.put(name, val);
		}

		public boolean getBooleanParm(String name, boolean defVal) {
			return data.containsKey(name) ? data.getBoolean(name) : defVal;
		}

		public void setBooleanParm(String name, boolean val) {
			this.data.put(name, val);
		}

		/**
		 * Dates are stored as "yyyy-MM-dd HH:mm:ss" text, so milliseconds are lost. With
		 * includeTime false, the parsed value is cut to midnight in the default time zone, and
		 * unparsable text returns defVal.
		 */
		public Date getDateParm(String name, boolean includeTime, Date defVal) {
			if (data.containsKey(name)) {
				try {
					Date d = fmt.get().parse(data.getString(name));
					if (includeTime) return d;

					Calendar cal = Calendar.getInstance();
					cal.setTime(d);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					return cal.getTime();

				} catch (Exception e) {
					// unparsable value, fall back to default
				}
			}
			return defVal;
		}

		public void setDateParm(String name, Date val) {
			this.data.put(name, fmt.get().format(val));
		}

		public String getStringParm(String name, String defVal) {
			return data.containsKey(name) ? data.getString(name) : defVal;
		}

		public void setStringParm(String name, String val) {
			this.data.put(name, val);
		}

		/**
		 * A missing key returns null; a stored value that is not Serializable fails on the cast.
		 */
		public Serializable getParm(String name) {
			return data.containsKey(name) ? (Serializable)data.get(name) : null;
		}

		public void setParm(String name, Serializable val) {
			this.data.put(name, val);
		}

		public void removeParm(String name) {
			this.data.remove(name);
		}

		public void clear() {
			this.data.clear();
		}
		
		/**
		 * @see org.allalia.schedule.IExecutionContext#getAll()
		 */
		public Map getAll() {
		    // Read-only view of the live map; later puts through this context show up in it.
		    return Collections.unmodifiableMap(data);
		}

		/**
		 * @see org.allalia.schedule.IExecutionContext#putAll(java.util.Map)
		 */
		@SuppressWarnings("unchecked")
		public void putAll(Map all) {
		    // Copies each entry one by one into the wrapped map, replacing values under keys that
		    // already exist.
		    for (Iterator iter = all.keySet().iterator(); iter.hasNext();)
		    {
		        Object key = iter.next();
		        data.put(key, all.get(key));
		    }
		}
		JobDataMap getData() {
			return data;
		}
	}

	/**
	 * Data map key telling whether a job has a single trigger; schedule() always sets it to true
	 * or false.
	 */
	public static final String CLEANUPAFTERFIRE = "CLEANUPAFTERFIRE";

	/**
	 * quartz schedule implementation
	 *
	 */
	public final class QuartzSchedule implements ISchedule {
		private static final long serialVersionUID = 1826784546023655558L;
		public static final String EXCLUDED_TIME = "_EXCLUDED_TIME";
		/**
		 * Placeholder name and group for triggers that have not been scheduled; schedule()
		 * replaces them with names derived from the job name.
		 */
		private static final String UNSCHEDULED_NAME="UNSCHEDULED";
		private JobDetail job;
		private String description;
		private QuartzExecutionContext ctx;
		/**
		 * Both misfire settings start as the smart policy and are pushed onto matching triggers by
		 * the setters and again by schedule().
		 */
		private int simpleMisfireInstruction = MISFIRE_INSTRUCTION_SMART_POLICY;
		private int cronMisfireInstruction = MISFIRE_INSTRUCTION_SMART_POLICY;
		private List<Trigger> triggers;

        // excluded time. format is long start, long end, long interval sec, long while end
        private List<String> excludedTimes;

		/**
		 * Separator after the seconds field in a cron expression; executeCron relies on it to
		 * replace only that field.
		 */
		private static final String CRON_FIELD_SEPERATOR = " ";
		QuartzSchedule(String description) {
			this.description = description;
			ctx = new QuartzExecutionContext();
			triggers = new ArrayList<Trigger>();
            excludedTimes = new ArrayList<String>();
		}

		/**
		 * Rebuilds a schedule from a stored job: the context wraps the job's data map and the
		 * triggers are read from Quartz for the job's name and group.
		 */
		@SuppressWarnings("unchecked")
		QuartzSchedule(JobDetail job) throws SchedulerException {
			this.job = job;
			this.description = job.getDescription();
			ctx = new QuartzExecutionContext(job.getJobDataMap());
			triggers = new ArrayList<Trigger>(Arrays.asList(scheduler.getTriggersOfJob(job.getName(), job.getGroup())));
            String exp = ctx.getStringParm(EXCLUDED_TIME, null);
            if (exp != null) {
                // Splits the stored exclusion string so the four-value layout written by
                // executeExclude comes back as a list.
                this.excludedTimes = StringUtil.split(exp, ", ");
            } else {
                this.excludedTimes = new ArrayList<String>();
            }
		}

		Collection getTriggers() {
			return triggers;
		}
		
		List<String> getExcludedTime() {
			return excludedTimes;
		}

		JobDetail getJob() {
			return job;
		}

		void setJob(JobDetail job) {
			this.job = job;
		}

		public boolean isScheduled() {
			return job != null;
		}

		public IExecutionContext getContext() {
			return this.ctx;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String string) {
			description = string;
		}

		/**
		 * @see org.allalia.schedule.ISchedule#executeAt(java.util.Date)
		 */
		public void executeAt(Date executionTime) throws ScheduleException {
			// Quartz's getEvenSecondDate rounds the time up to the next whole second, so a
			// millisecond-precise time fires slightly later.
			executionTime = TriggerUtils.getEvenSecondDate(executionTime);
			// The random UUID from getKey is only a temporary trigger name, since schedule()
			// renames every trigger.
			SimpleTrigger t = new SimpleTrigger(getKey(), UNSCHEDULED_NAME, UNSCHEDULED_NAME,
					UNSCHEDULED_NAME, executionTime, null, 0, 0L);
			t.setDescription("Execute once at " + fmt.get().format(executionTime) + " by " + NetUtil.getMyHostName());
			t.setMisfireInstruction(this.simpleMisfireInstruction);
			triggers.add(t);
		}

		/**
		 * @see org.allalia.schedule.ISchedule#executeRecur(java.util.Date, java.util.Date, int, long)
		 */
		public void executeRecur(Date startTime, Date endTime, int repeatCount, long intervalSec)
				throws ScheduleException {
			startTime = TriggerUtils.getEvenSecondDate(startTime);
			if (endTime != null) {
				endTime = TriggerUtils.getEvenSecondDate(endTime);
			}
			// The repeat interval is given in seconds and converted to milliseconds for Quartz; a
			// null end time leaves the trigger bounded only by repeatCount.
			SimpleTrigger t = new SimpleTrigger(getKey(), UNSCHEDULED_NAME, UNSCHEDULED_NAME,
					UNSCHEDULED_NAME, startTime, endTime, repeatCount, intervalSec * 1000L);
			t.setDescription("Execute " + (repeatCount > REPEAT_INDEFINITELY ? Integer.toString(repeatCount) : "infinite")
					+ " times from " + (startTime != null ? fmt.get().format(startTime) : "now")
					+ " to " + (endTime != null ? fmt.get().format(endTime) : "infinite")
					+ " for every " + intervalSec + " second");
			t.setMisfireInstruction(this.simpleMisfireInstruction);
			triggers.add(t);
		}

		public void executeCron(
				Date startTime, 
				Date endTime,
				String cronExpression, 
				int upperBoundCronSecondIncrement) throws ScheduleException {
			String expression = cronExpression;
			// A bound of zero or less leaves the expression unchanged; otherwise the first field
			// becomes a random second from 0 up to the bound minus 1, which spreads jobs sharing
			// one expression.
			if (upperBoundCronSecondIncrement > 0) {
				// replace the seconds field with a random value
				int random = s_random.nextInt(upperBoundCronSecondIncrement);
				StringBuffer sb = new StringBuffer(20);
				int postSecondField = cronExpression.indexOf(CRON_FIELD_SEPERATOR);
				if (postSecondField == -1) {
					throw new ScheduleException("Unable to execute cron"
							+ " because of an invalid cron expression: "
							+ cronExpression);
				}
				// For example, bound 30 drawing 17 turns "0 0/5 * * * ?" into "17 0/5 * * * ?",
				// because the text from the first space onward is kept.
				sb.append(random).append(
						cronExpression.substring(postSecondField));
				expression = sb.toString();
				_log.error("Executing cron expression: " + expression);
			}
			executeCron(startTime, endTime, expression);
		}

		/**
		 * @see org.allalia.schedule.ISchedule#executeCron(java.util.Date, java.util.Date, java.lang.String)
		 */
		public void executeCron(
				Date startTime, 
				Date endTime,
				String cronExpression) throws ScheduleException {
			try {
				startTime = TriggerUtils.getEvenSecondDate(startTime);
				if (endTime != null) {
					endTime = TriggerUtils.getEvenSecondDate(endTime);
				}
				// Any problem building the trigger, such as an invalid cron expression, is wrapped
				// in a ScheduleException and no trigger is added.
				CronTrigger t = new CronTrigger(getKey(), UNSCHEDULED_NAME,
						UNSCHEDULED_NAME, UNSCHEDULED_NAME, startTime,
						endTime, cronExpression);
				t.setDescription("Execute from "
						+ (startTime != null ? fmt.get().format(startTime) : "now")
						+ " to " + (endTime != null ? fmt.get().format(endTime) : "infinite") 
						+ " based on cron expression " + cronExpression);
				t.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
				triggers.add(t);
			} catch (Exception e) {
				throw new ScheduleException(e);
			}
		}

		/**
		 * Appends one exclusion range as four strings in the order isExcluded reads them.
		 */
		public void executeExclude(Date excludeStart, Date excludeEnd,
		        long intervalSec, Date endDate) throws ScheduleException
        {
			if (excludeStart == null || excludeEnd == null) {
				throw new IllegalArgumentException("exclude start and end time cannot be null");
			}
			// The start is rounded down and the end rounded up to whole seconds, so the range only
			// widens.
			excludedTimes.add(Long.toString(TriggerUtils.getEvenSecondDateBefore(excludeStart).getTime()));
			excludedTimes.add(Long.toString(TriggerUtils.getEvenSecondDate(excludeEnd).getTime()));
            excludedTimes.add(Long.toString(intervalSec));
            // A null end date is stored as "0", which isExcluded treats as no limit on the
            // repeats.
            excludedTimes.add(
                endDate != null ? Long.toString(TriggerUtils.getEvenSecondDate(endDate).getTime()) : "0");
        }

		/**
		 * @see org.allalia.schedule.ISchedule#pause()
		 */
		public void pause() throws ScheduleException {
			try {
				// Acts on the job set by schedule(); before scheduling, job is null and the
				// resulting exception is wrapped in a ScheduleException.
				scheduler.pauseJob(job.getName(), job.getGroup());
			} catch (Exception e) {
				_log.error("Failed to pause", e);
				throw new ScheduleException(e);
			}
		}

		/**
		 * @see org.allalia.schedule.ISchedule#resume()
		 */
		public void resume() throws ScheduleException {
			try {
				scheduler.resumeJob(job.getName(), job.getGroup());
			} catch (Exception e) {
				_log.error("Failed to resume", e);
				throw new ScheduleException(e);
			}
		}

		/**
		 * @see org.allalia.schedule.ISchedule#clear()
		 */
		public void clear() {
			// A new context replaces the old one instead of clearing it, so a job data map already
			// handed to Quartz is left unchanged.
			ctx = new QuartzExecutionContext();
			triggers.clear();
            excludedTimes.clear();
		}

		/**
		 * @see org.allalia.schedule.ISchedule#getNextExecutionTime()
		 */
		public Date getNextExecutionTime() {
			// Picks the earliest next fire time across all triggers through DateUtil.min; it stays
			// null when there are no triggers.
			Date nextExecutionTime = null;
			for (Iterator iter = triggers.iterator(); iter.hasNext();) {
				Trigger t = (Trigger) iter.next();
				nextExecutionTime = DateUtil.min(nextExecutionTime, t.getNextFireTime(), false);
			}
			return nextExecutionTime;
		}

		public Date getFinalExecutionTime() {
			// The search starts from one year before now (86400000 ms times 365), so it is never
			// null.
			Date finalExecutionTime = new Date(System.currentTimeMillis() - 86400000L * 365L);
			for (Iterator iter = triggers.iterator(); iter.hasNext();) {
				Trigger t = (Trigger) iter.next();
				finalExecutionTime = DateUtil.max(finalExecutionTime, t.getFinalFireTime(), true);
			}
			return finalExecutionTime;
		}

		public Date getPrevExecutionTime() {
			Date prevExecutionTime = null;
			for (Iterator iter = triggers.iterator(); iter.hasNext();) {
				Trigger t = (Trigger) iter.next();
				prevExecutionTime = DateUtil.max(prevExecutionTime, t.getPreviousFireTime(), false);
			}
			return prevExecutionTime;
		}

		/**
		 * @see org.allalia.schedule.ISchedule#getExecutionTimes()
		 */
		public Enumeration getExecutionTimes() {
			// Each call returns a new enumeration that starts again from the triggers' next fire
			// times.
			return new ExecutionTimeEnumeration();
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			for (Iterator iter = triggers.iterator(); iter.hasNext();) {
				Trigger t = (Trigger) iter.next();
				buf.append(t.getDescription()).append(';');
			}
			return buf.toString();
		}

		final String getKey() {
			// Returns a new random UUID on every call, so two triggers never share a temporary
			// name.
			return UUID.randomUUID().toString();
		}

		/**
		 * Walks the combined fire times of all triggers in order. hasMoreElements finds and caches
		 * the earliest time after the last one returned, and nextElement returns that cached
		 * value. Calling nextElement twice without hasMoreElements in between returns the same
		 * time.
		 */
		final class ExecutionTimeEnumeration implements Enumeration {
			private Date currentExecutionTime = null;
			private Date nextExecutionTime = null;

			public boolean hasMoreElements() {
				Date d = null;
				for (Iterator iter = triggers.iterator(); iter.hasNext();) {
					Trigger t = (Trigger) iter.next();
					// the earliest time of all triggers
					if (currentExecutionTime != null) {
						// After the first element, each trigger is asked for its first fire time
						// after the last one returned, so times shared by several triggers come
						// out once.
						d = DateUtil.min(d, t.getFireTimeAfter(currentExecutionTime), false);
					}
					else {
						d = DateUtil.min(d, t.getNextFireTime(), false);
					}
				}
				if (d != null) {
					nextExecutionTime = d;
					return true;
				}
				return false;
			}

			public Object nextElement() {
				currentExecutionTime = nextExecutionTime;
				return currentExecutionTime;
			}
		}

		/**
		 * @see org.allalia.schedule.ISchedule#getCronMisFireInstruction()
		 */
		public int getCronMisFireInstruction() {
			return cronMisfireInstruction;
		}

		/**
		 * @see org.allalia.schedule.ISchedule#getSimpleMisFireInstruction()
		 */
		public int getSimpleMisFireInstruction() {
			return simpleMisfireInstruction;
		}

		/**
		 * Stores the value for triggers added or scheduled later and applies it right away to the
		 * cron triggers already collected.
		 */
		public void setCronMisFireInstruction(int misfireInstruction) {
			this.cronMisfireInstruction = misfireInstruction;
			for (Iterator iter = triggers.iterator(); iter.hasNext();)
            {
			    Trigger trigger = (Trigger)iter.next();
			    if (trigger instanceof CronTrigger) {
			    	trigger.setMisfireInstruction(misfireInstruction);
			    }
            }
		}

		/**
		 * Same as the cron setter, but applied to SimpleTrigger instances only.
		 */
		public void setSimpleMisFireInstruction(int misfireInstruction) {
			this.simpleMisfireInstruction = misfireInstruction;
			for (Iterator iter = triggers.iterator(); iter.hasNext();)
			{
			    Trigger trigger = (Trigger)iter.next();
			    if (trigger instanceof SimpleTrigger) {
			    	trigger.setMisfireInstruction(misfireInstruction);
			    }
			}
		}

	}

	/**
	 * Looks up this Schedulable's stored jobs by its key inside the group named after its class.
	 */
	public List<ISchedule> getSchedules(Schedulable schedulable) throws ScheduleException {
		List<String> ids = new ArrayList<String>();
		ids.add(schedulable.getKey());
		return getSchedules(ids, schedulable.getClass().getName());
	}

	/**
	 * List job detail by ids and group
	 */
	@SuppressWarnings("unchecked")
	private List<ISchedule> getSchedules(List<String> ids, String groupName) throws ScheduleException {
		// An empty id list returns right away. A scheduler error is logged and raised.
		List<ISchedule> rst = new ArrayList<ISchedule>();
		// Only names holding a dot after their first character are considered, and the text after
		// the first dot must equal one of the ids, matching the nanoTime.key form that schedule()
		// writes.
		if (ids.isEmpty()) return rst;
		try {
			String[] jobNames = scheduler.getJobNames(groupName);
			int len = jobNames.length; 
			for(int i=0;i<len;i++){
				if (jobNames[i] != null && jobNames[i].indexOf('.') > 0){
					if (ids.contains(jobNames[i].substring(jobNames[i].indexOf('.')+1))) {
						JobDetail job= scheduler.getJobDetail(jobNames[i], groupName);
						if(job!=null){
							// Each match becomes a QuartzSchedule holding the stored job, so
							// cancel, pause and resume can act on it.
							rst.add(new QuartzSchedule(job));
						}
					}
				}
			}
		} catch (SchedulerException e) {
			_log.error("failed to search schedules", e);
			throw new ScheduleException(e);
		}
		return rst;
	}

	@SuppressWarnings("unchecked")
	public XMLElement getStatsXml() {
		XMLElement schElem = new XMLElement();
		schElem.setName("Scheduler");
		try {
			for (String group : scheduler.getJobGroupNames()) {
				for (String jobname : scheduler.getJobNames(group)) {
					JobDetail job = scheduler.getJobDetail(jobname, group);
					XMLElement jobElem = new XMLElement();
					jobElem.setName("Job");
					jobElem.setAttribute("fullName", job.getFullName());
					jobElem.setAttribute("dscription", job.getDescription());
					jobElem.setAttribute("group", job.getGroup());
					jobElem.setAttribute("metadata", StringUtil.join(job.getJobDataMap().getWrappedMap(), ","));
					Trigger[] triggers = scheduler.getTriggersOfJob(jobname, group);
					if (triggers != null && triggers.length > 0) {
						jobElem.setAttribute("triggerSize", triggers.length);
						for (Trigger t : triggers) {
							XMLElement tElem = new XMLElement();
							tElem.setName("Trigger");
							tElem.setAttribute("startTime", t.getStartTime() != null ? fmt.get().format(t.getStartTime()) : "n/a");
							tElem.setAttribute("endTime", t.getEndTime() != null ? fmt.get().format(t.getEndTime()) : "n/a");
							tElem.setAttribute("nextFireTime", t.getNextFireTime() != null ? fmt.get().format(t.getNextFireTime()) : "n/a");
							tElem.setAttribute("prevFireTime", t.getPreviousFireTime() != null ? fmt.get().format(t.getPreviousFireTime()) : "n/a");
							jobElem.addChild(tElem);
						}
					}
					schElem.addChild(jobElem);
				}
			}
		} catch (SchedulerException e) {
			// A SchedulerException stops the walk; the tree built so far is returned with the
			// error message as an attribute.
			schElem.setAttribute("error", e.getMessage());
		}
		return schElem;
	}


}
