package org.allalia;

import java.net.URL;

/**
 * Runtime context of the application
 *
 */
public class RuntimeContext {

	/**
	 * folder that holds the configuration files
	 */
	private static URL configRoot = null;

	/**
	 * @return the folder that holds the configuration files, null if not set
	 */
	public static URL getConfigRoot() {
		return configRoot;
	}

	/**
	 * @param root the folder that holds the configuration files, ending with '/'
	 */
	public static void setConfigRoot(URL root) {
		configRoot = root;
	}
}
