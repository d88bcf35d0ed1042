package org.allalia.initialization;

/**
 * A part of a module that is initialized when the module starts and shut down when it stops
 *
 */
public abstract class BaseInitializable {

	/**
	 * start this part, throw InitializationException on failure
	 */
	protected abstract void initialize();

	/**
	 * stop this part
	 */
	protected abstract void shutdown();
}
