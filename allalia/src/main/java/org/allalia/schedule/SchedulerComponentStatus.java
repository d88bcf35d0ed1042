/*
 * Reports the state of every registered scheduler as an XML tree for status display. A lazily
 * created single instance gives fixed name, status and alias strings, and getPropertiesAsXml
 * gathers one element per scheduler from SchedulerFactory.
 */
package org.allalia.schedule;

import java.util.Set;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.allalia.util.nanoxml.XMLElement;

/**
 * SchedulerComponentStatus
 * 
 *
 */
public class SchedulerComponentStatus {

	static Category logger = Logger.getLogger(SchedulerComponentStatus.class);

	private static SchedulerComponentStatus s_instance = null;

	private SchedulerComponentStatus() {
		
	}

	public static final SchedulerComponentStatus getInstance() {
		if (s_instance == null) {
			s_instance = new SchedulerComponentStatus();
		}
		return s_instance;
	}

	/**
	 * get name of this component
	 */
	public String getName() {
		return "eko.Scheduler";
	}
	
	/**
	 * get component status
	 */
	public String getStatus() {
		return "CREATED";
	}

	/**
	 * get alias for this component
	 */
	public String getAlias() {
		return getName();
	}

	/**
	 * get the stats of all existing schedulers as xml, one child element per scheduler
	 */
	public synchronized XMLElement getPropertiesAsXml()
	{
		XMLElement root = new XMLElement();
		root.setName(getName());
		root.setAttribute("categoryId", "eko.Scheduler");
		Set<String> schedulerNames = SchedulerFactory.getExistingSchedulerNames();
		for (String key : schedulerNames) {
			SchedulerFactory scheduler = SchedulerFactory.getInstance(key);
			XMLElement elem = scheduler.getStatsXml();
			// Each child is tagged with its registry key so schedulers can be told apart.
			elem.setAttribute("schedulerName", key);
			root.addChild(elem);
		}
		// With no schedulers registered, the root gets a text note instead of children.
		if (root.getChildren().isEmpty()) {
			root.setContent("No Scheduler is Enabled");
		}
		return root;
	}
}
