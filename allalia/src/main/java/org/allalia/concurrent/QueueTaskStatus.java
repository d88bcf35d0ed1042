package org.allalia.concurrent;

/**
 * status enum for QueueTask
 * 
 *
 */
public enum QueueTaskStatus {
	// pending
	pending, 
	// running
	running, 
	// completed
	completed;
}
