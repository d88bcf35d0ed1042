package org.allalia.schedule;

/**
 * schedule exception
 * 
 *
 */
public class ScheduleException extends Exception {

	public ScheduleException() {
		super();
	}

	/**
	 * @param s
	 */
	public ScheduleException(String s) {
		super(s);
	}

	/**
	 * 
	 * @param msg
	 * @param cause
	 */
	public ScheduleException(String msg, Throwable cause) {
		// msg and the cause's message are joined with no separator, and the cause object itself is
		// not kept.
		super(msg + cause.getMessage());
	}

	/**
	 * @param cause
	 */
	public ScheduleException(Throwable cause) {
		super(cause.getMessage());
	}
}
