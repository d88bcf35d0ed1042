package org.allalia.initialization;

/**
 * Thrown when a module fails to initialize
 *
 */
public class InitializationException extends RuntimeException {

	private static final long serialVersionUID = 4514210675337862401L;

	public InitializationException(String msg) {
		super(msg);
	}

	public InitializationException(Throwable cause) {
		super(cause);
	}
}
