package org.allalia.dal;

/**
 * An HSQL database
 *
 */
public class HsqlDatabaseType extends BaseDatabaseType {

	/**
	 * @param url JDBC URL, jdbc:hsqldb:...
	 * @param user
	 * @param password
	 * @param shared
	 */
	public HsqlDatabaseType(String url, String user, String password, boolean shared) {
		super(url, user, password, shared);
	}
}
