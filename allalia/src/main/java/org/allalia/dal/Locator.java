package org.allalia.dal;

import java.io.InvalidObjectException;

/**
 * Finds objects by key
 *
 * @param <T>
 */
public interface Locator<T> {

	/**
	 * @param key
	 * @return the object for the key, null if there is none
	 * @throws InvalidObjectException
	 */
	T findByKey(String key) throws InvalidObjectException;
}
