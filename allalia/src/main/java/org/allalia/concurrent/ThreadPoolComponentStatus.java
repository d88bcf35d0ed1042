package org.allalia.concurrent;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.allalia.util.nanoxml.XMLElement;

/**
 * Component status class for thread pool executors
 * 
 *
 */
public class ThreadPoolComponentStatus extends TimerTask {

	static Category logger = Logger.getLogger(ThreadPoolComponentStatus.class);
	
	private static final String TASK_LABEL = "ThreadPoolComponentStatusRefreshTask";

	/**
	 * 60*60*1000 = 3,600,000 ms, one hour for both the first delay and the period.
	 */
	private static final long REFRESH_INTERVAL = 60*60*1000L;

	private static ThreadPoolComponentStatus s_instance = null;

	private ThreadPoolComponentStatus() {
		// start the ThreadPoolComponentStatus thread
		Timer t = new Timer(TASK_LABEL,true);
		// The instance schedules itself, so creating it starts the hourly reset.
		t.schedule(this, REFRESH_INTERVAL, REFRESH_INTERVAL);

	}

	/**
	 * get singleton access
	 * 
	 * @return
	 */
	public final static synchronized ThreadPoolComponentStatus getInstance() {
		if (s_instance==null) {
			s_instance = new ThreadPoolComponentStatus();
		}
		return s_instance;
	}

	/**
	 * generate stats in XML format
	 */
	public synchronized XMLElement getPropertiesAsXml() {
		XMLElement root = new XMLElement();
		root.setName(getName());
		root.setAttribute("categoryId", "allalia.threadpool");
		root.addChild(PRRThreadPoolExecutorStats.getInstance().asXml());
		if(root.getChildren().isEmpty()) {
			root.setContent("No Thread Pool is Enabled");
		}
		return root;
	}

	/**
	 * reset after heart beat for recurring monitoring
	 */
	private void resetAfterHeartbeat() {
		PRRThreadPoolExecutorStats.getInstance().resetAfterHeartbeat();
	}

	public String getAlias() {
		// use name as alias for now
		return getName();
	}

	public String getName() {
		return "eko.ThreadPool";
	}

	public List getProperties() {
		return Collections.EMPTY_LIST;
	}

	public String getStatus() {
		return "CREATED";
	}
	
	// reset stats after recurring time
	@Override
	public void run() {
		// Each hourly run resets the pool statistics through resetAfterHeartbeat.
		resetAfterHeartbeat();
	}

}
