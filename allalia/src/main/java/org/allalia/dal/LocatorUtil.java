package org.allalia.dal;

import java.io.InvalidObjectException;

/**
 * Turns a locatable into a string, locator class and key, and finds it again from that string
 *
 */
public class LocatorUtil {

	private static final char SEPARATOR = ':';

	/**
	 * @param locatable
	 * @return the locatable string of the object
	 */
	public static String getLocatableString(Locatable locatable) {
		return getLocatableString(locatable.getLocator(), locatable.getKey());
	}

	/**
	 * @param locator
	 * @param key
	 * @return the locatable string of the key in the locator
	 */
	public static String getLocatableString(Class<? extends Locator> locator, String key) {
		return locator.getName() + SEPARATOR + key;
	}

	/**
	 * find an object through the static getInstance() of its locator
	 * @param locatableString
	 * @return the object, null if the locator has none for the key
	 * @throws InvalidObjectException if the string or its locator is invalid
	 */
	public static Object findByLocatableString(String locatableString) throws InvalidObjectException {
		int pos = locatableString == null ? -1 : locatableString.indexOf(SEPARATOR);
		if (pos < 0) {
			throw new InvalidObjectException("Invalid locatable string " + locatableString);
		}
		try {
			Class klass = Class.forName(locatableString.substring(0, pos));
			Locator locator = (Locator) klass.getMethod("getInstance").invoke(null);
			return locator.findByKey(locatableString.substring(pos + 1));
		} catch (InvalidObjectException e) {
			throw e;
		} catch (Exception e) {
			InvalidObjectException ex = new InvalidObjectException("No locator for " + locatableString);
			ex.initCause(e);
			throw ex;
		}
	}
}
