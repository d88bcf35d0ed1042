package org.allalia.task.schedule;

import java.io.InvalidObjectException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.allalia.dal.Locator;
import org.allalia.dal.LocatorUtil;
import org.allalia.schedule.IExecutionContext;
import org.allalia.schedule.ISchedule;
import org.allalia.schedule.Schedulable;
import org.allalia.schedule.ScheduleException;
import org.allalia.schedule.SchedulerFactory;
import org.allalia.schedule.SchedulerTypeEnum;
import org.allalia.task.ITaskListener;
import org.allalia.task.TaskExecutionException;
import org.allalia.task.TaskResult;
import org.allalia.task.TaskResultEnum;
import org.allalia.task.TaskRunner;
import org.allalia.util.Log4jProxy;

/**
 * Task runner for a scheduled task
 *
 */
public class ScheduledTaskRunner extends TaskRunner<ScheduledTask> {
	
	static Log4jProxy logger = Log4jProxy.getInstance(ScheduledTaskRunner.class);

	/**
	 * parse the schedule in task and schedule it for execution
	 * pass the callback to task runner for notification
	 */
	@Override
	protected String runASyncTaskInternal(ITaskListener taskListener,
			ScheduledTask task) throws TaskExecutionException {
		// Tasks always go to the transient scheduler.
		SchedulerFactory factory = SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_TRANSIENT);
		// Building the wrapper registers it with TaskLocator, so it is findable before the
		// scheduler first runs it; a failed schedule takes it out again.
		TaskScheduable schedulable = new TaskScheduable(taskListener, task);
		try {
			factory.schedule(schedulable);
		} catch (ScheduleException e) {
			logger.error(null, e);
			TaskLocator.removeTask(schedulable);
			// The failure is logged with its stack trace but rethrown with only its message.
			throw new TaskExecutionException(e.getMessage());
		}
		// This equals the task's id, since both come from the wrapped schedulable's key.
		return schedulable.getKey();
	}
	
	/*
     * task locator, keeps track of running scheduled tasks
     */
    public static class TaskLocator implements Locator<TaskScheduable> {
    	
    	/**
    	 * Holds each wrapper from construction until its last schedule expires, keyed by locatable
    	 * string. Tasks are added and removed on several threads.
    	 */
    	static Map<String, TaskScheduable> runningTasks = new ConcurrentHashMap<String, TaskScheduable>();
    	static TaskLocator me = new TaskLocator();
    	
    	private TaskLocator() {}
    	public static final TaskLocator getInstance() {
    		return me;
    	}
    	
		@Override
		public TaskScheduable findByKey(String key) throws InvalidObjectException {
			// The raw key goes through LocatorUtil first, because entries are stored under
			// locatable strings, not raw keys.
			String realKey = LocatorUtil.getLocatableString(this.getClass(), key);
			return runningTasks.get(realKey);
		}
		
		static void addTask(TaskScheduable task) {
			String key = LocatorUtil.getLocatableString(task);
			runningTasks.put(key, task);
		}
		
		static void removeTask(TaskScheduable task) {
			String key = LocatorUtil.getLocatableString(task);
			runningTasks.remove(key);
		}
    }

	/**
	 * Task schedule able wrapper
	 */
	static class TaskScheduable implements Schedulable {
		/**
		 * call back handler
		 */
		private ITaskListener taskListener;
		/**
		 * scheduled task
		 */
		private ScheduledTask task;
		/**
		 * the wrapped schedulable
		 */
		private Schedulable schedulable;
		
		/**
		 * c'tor
		 * @param taskListener
		 * @param task
		 */
		TaskScheduable(ITaskListener taskListener, ScheduledTask task) {
			this.taskListener = taskListener;
			this.task = task;
			this.schedulable = task.getSchedulable();
			TaskLocator.addTask(this);
		}
		/**
		 * execute
		 */
		public synchronized void execute(IExecutionContext ctx) {
			schedulable.execute(ctx);
			//notify the listener task has been executed
			//when the last schedule is expired, mark task completed
			TaskResult result = TaskResult.createLocal(task, TaskResultEnum.Success, "scheduled task callback");
			// The listener gets a Success result after every run, not only the last.
			taskListener.handleTaskResult(result);
			boolean expired = true;
			for (ISchedule sch : schedulable.getSchedules()) {
				// Expired only when every final execution time is before now plus 100 ms; a schedule
				// with no final execution time never expires. With no schedules it stays true, and
				// the task completes after its first run.
				Date finalTime = sch.getFinalExecutionTime();
				expired &= finalTime != null && finalTime.before(new Date(System.currentTimeMillis() + 100));
			}
			System.out.println("expired? " + expired);
			if (expired) {
				// The entry is removed even if taskCompleted throws.
				try {
					taskListener.taskCompleted(task);
				} finally {
					TaskLocator.removeTask(this);
				}
			}
		}
		
		
		/**
		 * Schedules come only from the wrapped schedulable; adding or removing through the wrapper
		 * always throws.
		 */
		public void addSchedule(ISchedule schedule) {
			throw new UnsupportedOperationException("Schedule is immutable");
		}
		
		public List<ISchedule> getSchedules() {
			return schedulable.getSchedules();
		}
		
		public void interrupt() {
			schedulable.interrupt();
		}
		
		public void removeSchedule(ISchedule schedule) {
			throw new UnsupportedOperationException("Schedule is immutable");
		}
		
		public String getKey() {
			return schedulable.getKey();
		}
		
		/**
		 * Lookups for this wrapper go through TaskLocator, which holds it while it runs.
		 */
		public Class<? extends Locator> getLocator() {
			return TaskLocator.class;
		}
		
	}

}
