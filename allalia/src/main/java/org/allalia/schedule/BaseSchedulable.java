package org.allalia.schedule;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.allalia.dal.Locator;
import org.allalia.util.Log4jProxy;

/**
 *
 * Basic implementation of schedulable
 */
public class BaseSchedulable implements Schedulable {

	static Log4jProxy cat = Log4jProxy.getInstance(BaseSchedulable.class);

	/**
	 * auto generated id
	 */
	static AtomicLong keyGenerator = new AtomicLong();

	/**
	 * schedule list
	 */
	protected List<ISchedule> schedules = new ArrayList<ISchedule>();

	/**
	 * unique key within module scope
	 */
	protected String key;

	/**
	 * @see Schedulable#execute(IExecutionContext)
	 */
	public void execute(IExecutionContext ctx) {
		// nothing
	}

	/**
	 * @see org.allalia.schedule.Schedulable#interrupt()
	 */
	public void interrupt() {
		//nothing
	}

	public List<ISchedule> getSchedules() {
		return schedules;
	}

	public void addSchedule(ISchedule schedule) {
		schedules.add(schedule);
	}

	public void removeSchedule(ISchedule schedule) {
		schedules.remove(schedule);
	}

	public void clearSchedule() {
		schedules.clear();
	}

	/**
	 * auto generates a key per object and keeps a static reference in a static scheduled locator 
	 * so that it can be resolved later
	 */
	public synchronized String getKey() {
		// The key is created once, on the first call, and registered in the locator so findByKey
		// can resolve this object later. A key set through setKey before that call is kept as is
		// and is not registered here.
		if (key == null) {
			key = generateKey();
			BaseSchedulableLocator.getInstance().put(key, this);
		}
		return key;
	}

	/**
	 * set schedulable's key
	 * @param key
	 */
	public synchronized void setKey(String key) {
		// Setting the key neither registers nor removes this object in the locator.
		this.key = key;
	}

	public Class<? extends Locator> getLocator() {
		return BaseSchedulableLocator.class;
	}

	public static class BaseSchedulableLocator implements Locator<BaseSchedulable> {
		/**
		 * singleton implementation
		 */
		static BaseSchedulableLocator me = new BaseSchedulableLocator();
		/**
		 * static map 
		 */
		static ConcurrentMap<String, BaseSchedulable> map;

		{
			// Runs when the singleton is built during class initialization, so the map exists
			// before getInstance can return.
			map = new ConcurrentHashMap<String, BaseSchedulable>();
		}

		public static BaseSchedulableLocator getInstance() {
			return me;
		}

		private BaseSchedulableLocator() {
			//nothing
		}

		/**
		 * finds schedulable by key
		 * @param key
		 * @return
		 * @throws InvalidObjectException 
		 */
		public BaseSchedulable findByKey(String key) throws InvalidObjectException {
			// Returns null for a key that was never put or has been removed.
			return map.get(key);
		}

		/**
		 * default package private method of put an entry into this map
		 * @param key
		 * @param schedulable
		 */
		void put(String key, BaseSchedulable schedulable) {
			map.put(key, schedulable);
		}

		/**
		 * remove a record in this map
		 * @param key
		 */
		public void remove(String key) {
			// The map holds its schedulables until they are removed here.
			map.remove(key);
		}
	}

	/**
	 * generate a unique id
	 * @return
	 */
	public static final synchronized String generateKey() {
		// Keys are decimal strings from one counter per class loader, starting at 1, e.g. "1",
		// "2", "3". They are unique only within one run and start again at 1 after a restart.
		return Long.toString(keyGenerator.incrementAndGet());
	}
}
