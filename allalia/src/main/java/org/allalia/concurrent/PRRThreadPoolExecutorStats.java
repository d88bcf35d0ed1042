package org.allalia.concurrent;

import org.allalia.util.nanoxml.XMLElement;

/**
 * Statistics of the priority round-robin thread pool, its queue and every task group
 *
 */
public class PRRThreadPoolExecutorStats {

	private static final PRRThreadPoolExecutorStats s_instance = new PRRThreadPoolExecutorStats();

	private PRRThreadPoolExecutorStats() {
	}

	public static PRRThreadPoolExecutorStats getInstance() {
		return s_instance;
	}

	/**
	 * @return the pool's statistics with one child per task group, or null before the pool is built
	 */
	public XMLElement asXml() {
		PriorityRoundRobinThreadPoolExecutor pool = PriorityRoundRobinThreadPoolExecutor.getBuiltInstance();
		if (pool == null) {
			return null;
		}
		XMLElement poolElem = pool.getStats().asXml();
		XMLElement groupsElem = new XMLElement();
		groupsElem.setName("QueueTaskGroups");
		for (QueueTaskGroup group : QueueTaskGroup.getAllGroups()) {
			groupsElem.addChild(group.getStats().asXml());
		}
		poolElem.addChild(groupsElem);
		return poolElem;
	}

	/**
	 * reset the resettable figures of the pool, its queue and every group; nothing before the pool
	 * is built
	 */
	public void resetAfterHeartbeat() {
		PriorityRoundRobinThreadPoolExecutor pool = PriorityRoundRobinThreadPoolExecutor.getBuiltInstance();
		if (pool == null) {
			return;
		}
		pool.getStats().reset();
		for (QueueTaskGroup group : QueueTaskGroup.getAllGroups()) {
			group.getStats().reset();
		}
	}
}
