package org.allalia.schedule;

import java.sql.Connection;
import java.sql.SQLException;

import org.allalia.dal.BaseDatabaseType;
import org.allalia.dal.ConnectionHelper;
import org.quartz.utils.ConnectionProvider;

/**
 * a connection provider to feed quartz.
 */
public class QuartzConnectionProvider implements ConnectionProvider {

	/**
	 * database dependency
	 */
	private static BaseDatabaseType dbEnum = null;
	
	/**
	 * set database
	 * @param db
	 */
	public static void setDbEnum(BaseDatabaseType db) {
		// Static, so every provider instance Quartz creates uses this one database. It must be set
		// before Quartz asks for its first connection.
		dbEnum = db;
	}
	
	/**
	 * get a connection from connection pool
	 * @param transactional
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnection(boolean transactional) throws SQLException {
		// Transactional requests open a transaction through startTr. commit, rollback and release
		// pass only the connection, with null for the other two arguments.
		return transactional ? ConnectionHelper.startTr(QuartzConnectionProvider.dbEnum) : ConnectionHelper.getConnection(QuartzConnectionProvider.dbEnum);
	}

	/**
	 * nothing to do here
	 */
	public void shutdown() throws SQLException {
		// nothing
	}

	/**
	 * commit connection 
	 */
	public void commit(Connection con) throws SQLException {
		ConnectionHelper.commitTr(null, null, con);
	}

	/**
	 * rollback connection
	 */
	public void rollback(Connection con) throws SQLException {
		ConnectionHelper.rollbackTr(null, null, con);
	}

	/**
	 * release connection - to pool
	 */
	public void releaseConnection(Connection con) throws SQLException {
		ConnectionHelper.cleanupDBResources(null, null, con);
	}

	/**
	 * get connection without transaction
	 */
	public Connection getConnection() throws SQLException {
		return getConnection(false);
	}

}
