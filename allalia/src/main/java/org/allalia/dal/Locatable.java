package org.allalia.dal;

/**
 * An object that a locator can find again by its key
 *
 */
public interface Locatable {

	/**
	 * @return the key of this object within its locator
	 */
	String getKey();

	/**
	 * @return the locator class, a singleton with a static getInstance()
	 */
	Class<? extends Locator> getLocator();
}
