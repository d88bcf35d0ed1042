package org.allalia.concurrent;

import java.util.Collection;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.allalia.util.StringUtil;

/**
 * QueueTaskGroup is a common concept to identify multiple PriorityQueueTask 
 * belonging to a group. Group name is added to categorize top level queue statistics
 * Those tasks belong to a group needs to have the same group name.
 * 
 *
 */
public final class QueueTaskGroup {
	
	// global groups
    private static ConcurrentMap<String, QueueTaskGroup> groups =
        new ConcurrentHashMap<String, QueueTaskGroup>();
    
    /**
     * Round-robin queues are kept both in creation order and by group. Both are static, so every
     * round-robin algorithm instance shares them.
     */
    static CircularArray<PriorityQueue<Runnable>> rrArrays = new CircularArray<PriorityQueue<Runnable>>();
	static ConcurrentMap<QueueTaskGroup, PriorityQueue<Runnable>> rrQueues = new ConcurrentHashMap<QueueTaskGroup, PriorityQueue<Runnable>>();

    // factory method for a task group
    static QueueTaskGroup newInstance(String groupName, QueueTaskType type) {
        // A new instance is always returned, but the name registry keeps the first group
        // registered under each name.
        QueueTaskGroup group = new QueueTaskGroup(groupName, type);
        groups.putIfAbsent(groupName, group);
        // Only round-robin groups get their own priority queue. Tasks from other groups are
        // refused by RoundRobinQueueAlgorithmImpl.offer.
        if(type==QueueTaskType.roundrobin) {
        	// 100 is only the starting capacity; the queue grows as needed.
        	PriorityQueue<Runnable> queue = new PriorityQueue<Runnable>(100);
    		rrArrays.add(queue);
    		rrQueues.putIfAbsent(group, queue);
        }
        return group;
    }
    
    /**
     * get all groups
     * 
     * @return
     */
    public static Collection<QueueTaskGroup> getAllGroups() {
    	return Collections.unmodifiableCollection(groups.values());
    }
    
    // group name
    private String groupName;
    private QueueTaskType type;
    
    // task stats
    private QueueTaskGroupStats stats;

    // disallow any instance outside
    private QueueTaskGroup(String groupName, QueueTaskType type) {
        if(StringUtil.isNullOrEmptyAfterTrim(groupName))
            throw new IllegalArgumentException("groupName cannot be empty");
        this.groupName = groupName;
        this.type = type;
        this.stats = new QueueTaskGroupStats(groupName);
    }

    /**
     * groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * get queue type for this group
     * 
     * @return
     */
    public QueueTaskType getType() {
		return type;
	}

	@Override
    public int hashCode() {
        // Equality and hash both use only the name, so two instances with the same name share one
        // rrQueues entry.
        return groupName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof QueueTaskGroup) {
            return groupName.equals(((QueueTaskGroup)o).groupName);
        }
        return super.equals(o);
    }
    
	/**
	 * get stats
	 * 
	 * @return
	 */
	public QueueTaskGroupStats getStats() {
	    return stats;
	}

	/**
	 * get group by name, return unknown by default
	 * @param groupName
	 * @return
	 */
	public static QueueTaskGroup getGroupByName(String groupName){
		// Names that are not registered resolve to UNKNOWN, which is round-robin.
		return groups.containsKey(groupName)?groups.get(groupName):QueueTaskGroups.UNKNOWN;
	}

}
