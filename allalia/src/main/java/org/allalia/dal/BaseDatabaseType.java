package org.allalia.dal;

/**
 * A database reached through JDBC
 *
 */
public class BaseDatabaseType {

	private String url;
	private String user;
	private String password;
	private boolean shared;

	/**
	 * @param url JDBC URL
	 * @param user
	 * @param password
	 * @param shared whether several parts of the application may share the database
	 */
	public BaseDatabaseType(String url, String user, String password, boolean shared) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.shared = shared;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public boolean isShared() {
		return shared;
	}
}
