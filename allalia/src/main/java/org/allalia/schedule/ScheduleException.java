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
		// msg and the cause's message are joined with no separator; the cause itself is kept.
		super(msg + cause.getMessage(), cause);
	}

	/**
	 * @param cause
	 */
	public ScheduleException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
