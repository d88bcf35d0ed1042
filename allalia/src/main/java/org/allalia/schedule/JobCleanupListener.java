package org.allalia.schedule;

import org.allalia.util.Log4jProxy;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SchedulerException;

/**
 * Removes a job after its fire when the job asks for it (CLEANUPAFTERFIRE) and its
 * trigger will not fire again
 *
 */
public class JobCleanupListener implements JobListener {

	static Log4jProxy logger = Log4jProxy.getInstance(JobCleanupListener.class);

	public String getName() {
		return "JobCleanupListener";
	}

	public void jobToBeExecuted(JobExecutionContext context) {
		// nothing
	}

	public void jobExecutionVetoed(JobExecutionContext context) {
		// nothing
	}

	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		if (Boolean.TRUE.equals(context.getMergedJobDataMap().get(QuartzScheduler.CLEANUPAFTERFIRE))
				&& context.getTrigger().getNextFireTime() == null) {
			try {
				context.getScheduler().deleteJob(context.getJobDetail().getName(), context.getJobDetail().getGroup());
			} catch (SchedulerException e) {
				logger.error("Failed to remove job " + context.getJobDetail().getFullName(), e);
			}
		}
	}
}
