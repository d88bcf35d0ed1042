package org.allalia.concurrent;

/**
 * QueueTaskGroups is registry of common task group
 * 
 *
 */
public class QueueTaskGroups {
    
    protected static QueueTaskGroup newInstance(String groupName, QueueTaskType type) {
        return QueueTaskGroup.newInstance(groupName, type);
    }
    
    /****************
     * global pre-defined groups used by different components
     */
    public final static QueueTaskGroup JMS = newInstance("JMS", QueueTaskType.preemptive);
    /**
     * Preemptive groups are always served before any round-robin or can-wait task.
     */
    public final static QueueTaskGroup CACHE = newInstance("CACHE", QueueTaskType.preemptive);
    public final static QueueTaskGroup TASKMONITOR = newInstance("TASKMONITOR", QueueTaskType.preemptive);
    /**
     * Can-wait tasks run only when the other two sub-queues are empty.
     */
    public final static QueueTaskGroup TEST = newInstance("TEST", QueueTaskType.canwait);

    // unknown group, close to be fair scheduling algorithm
    public final static QueueTaskGroup UNKNOWN = newInstance("UNKNOWN", QueueTaskType.roundrobin);
}
