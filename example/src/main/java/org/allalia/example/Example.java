/*
 * Demonstrates the framework end to end: it starts the transient and a persistent scheduler, fires
 * a one-off persistent job, runs a two-fire scheduled task, submits three tasks to the priority
 * round-robin pool and sends a message through an in-VM JMS queue. Each activity counts down its
 * own latch, main waits on all of them, prints the pool and scheduler status, then shuts things
 * down in roughly the reverse order of start-up.
 */
package org.allalia.example;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.allalia.RuntimeContext;
import org.allalia.concurrent.PriorityRoundRobinThreadPoolExecutor;
import org.allalia.concurrent.QueueTaskGroup;
import org.allalia.concurrent.QueueTaskGroups;
import org.allalia.concurrent.QueueTaskPriority;
import org.allalia.concurrent.RunnableQueueTask;
import org.allalia.concurrent.ThreadPoolComponentStatus;
import org.allalia.dal.HsqlDatabaseType;
import org.allalia.initialization.BaseModule;
import org.allalia.jms.JmsConfig;
import org.allalia.jms.MessageManager;
import org.allalia.schedule.BaseSchedulable;
import org.allalia.schedule.IExecutionContext;
import org.allalia.schedule.ISchedule;
import org.allalia.schedule.PersistentSchedulerModule;
import org.allalia.schedule.SchedulerComponentStatus;
import org.allalia.schedule.SchedulerFactory;
import org.allalia.schedule.SchedulerTypeEnum;
import org.allalia.schedule.TransientSchedulerModule;
import org.allalia.task.ITaskListener;
import org.allalia.task.Task;
import org.allalia.task.TaskResult;
import org.allalia.task.schedule.ScheduledTask;
import org.allalia.task.schedule.ScheduledTaskRunner;

/**
 * Starts the schedulers, runs a scheduled job, a scheduled task, pool tasks and a jms message,
 * prints the status of the pool and the schedulers, and shuts everything down.
 */
public class Example {

	/**
	 * prints its message parameter each time it fires
	 */
	public static class Greeter extends BaseSchedulable {
		/**
		 * Static and shared by both Greeter instances: one persistent fire plus two task fires
		 * make three.
		 */
		static CountDownLatch fired = new CountDownLatch(3);

		public void execute(IExecutionContext ctx) {
			// Reads the parameter set on the firing schedule's context, falling back to "?" when
			// it is absent.
			System.out.println("fired: " + ctx.getStringParm("message", "?"));
			fired.countDown();
		}
	}

	public static void main(String[] args) throws Exception {
		BaseModule transientModule = new TransientSchedulerModule().getModule();
		transientModule.initialize();
		// The config root is set before the persistent module is built and started, which runs on
		// an in-memory HSQLDB database.
		RuntimeContext.setConfigRoot(Example.class.getResource("/org/allalia/config/"));
		BaseModule persistentModule = new PersistentSchedulerModule()
				.setDatabase(new HsqlDatabaseType("jdbc:hsqldb:mem:example", "SA", "", true)).getModule();
		persistentModule.initialize();

		// a job on the persistent scheduler, fired once in a second
		SchedulerFactory persistent = SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_PERSISTENT);
		Greeter greeter = new Greeter();
		ISchedule once = persistent.createSchedule("greet once");
		// One fire, one second from now; the message goes on the schedule's context, where execute
		// reads it.
		once.executeAt(new Date(System.currentTimeMillis() + 1000));
		once.getContext().setStringParm("message", "persistent job");
		greeter.addSchedule(once);
		persistent.schedule(greeter);

		// a task of two fires, two seconds apart, on the transient scheduler
		Greeter worker = new Greeter();
		ISchedule twice = SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_TRANSIENT).createSchedule("task");
		// Starts now with one repeat two seconds later, giving the two fires the listener reports
		// before taskCompleted.
		twice.executeRecur(new Date(), null, 1, 2);
		twice.getContext().setStringParm("message", "scheduled task");
		worker.addSchedule(twice);
		final CountDownLatch completed = new CountDownLatch(1);
		String taskId = new ScheduledTaskRunner().runASyncTask(new ITaskListener() {
			public void handleTaskResult(TaskResult result) {
				System.out.println("task result: " + result.getResult());
			}
			public void taskCompleted(Task task) {
				System.out.println("task completed: " + task.getTaskId());
				completed.countDown();
			}
		}, new ScheduledTask(worker));
		System.out.println("task started: " + taskId);

		// tasks of different groups on the priority round-robin pool
		PriorityRoundRobinThreadPoolExecutor pool = PriorityRoundRobinThreadPoolExecutor.getInstance();
		final CountDownLatch ran = new CountDownLatch(3);
		// names and groups are index-matched, and every task gets high priority.
		String[] names = {"cache", "unknown", "test"};
		QueueTaskGroup[] groups = {QueueTaskGroups.CACHE, QueueTaskGroups.UNKNOWN, QueueTaskGroups.TEST};
		for (int i = 0; i < names.length; i++) {
			final String name = names[i];
			pool.execute(new RunnableQueueTask(new Runnable() {
				public void run() {
					System.out.println("pool task ran: " + name);
					ran.countDown();
				}
			}, groups[i], name, QueueTaskPriority.high));
		}

		// a message over a queue of the embedded broker
		String url = "vm://example?broker.persistent=false&broker.useJmx=false";
		final CountDownLatch received = new CountDownLatch(1);
		JmsConfig queue = new JmsConfig();
		queue.setName("example.queue");
		queue.setProviderUrl(url);
		queue.setQueue(true);
		// The same queue both consumes and produces, so the message sent below comes back to this
		// listener.
		queue.setConsuming(true);
		queue.setProducing(true);
		queue.setMsgListener(new MessageListener() {
			public void onMessage(Message msg) {
				try {
					System.out.println("jms received: " + ((TextMessage) msg).getText());
				} catch (JMSException e) {
					e.printStackTrace();
				}
				received.countDown();
			}
		});
		MessageManager jms = MessageManager.getInstance();
		// The queue is set up before the manager starts, and the message is sent only after start.
		jms.setup(queue);
		jms.start(url);
		jms.send2Queue("example.queue", "hello over jms");

		// Non-short-circuit & so every wait runs even if an earlier one timed out; each may take
		// ten seconds, forty at worst.
		boolean done = ran.await(10, TimeUnit.SECONDS) & received.await(10, TimeUnit.SECONDS)
				& completed.await(10, TimeUnit.SECONDS) & Greeter.fired.await(10, TimeUnit.SECONDS);
		System.out.println(ThreadPoolComponentStatus.getInstance().getPropertiesAsXml());
		System.out.println(SchedulerComponentStatus.getInstance().getPropertiesAsXml());

		// The queue's consumer is shut down before the manager, then the pool, then the schedulers
		// in reverse of their start order.
		jms.shutdownConsumer(queue);
		jms.shutdown();
		pool.shutdown();
		persistentModule.shutdown();
		transientModule.shutdown();
		System.out.println(done ? "all done" : "timed out");
	}
}
