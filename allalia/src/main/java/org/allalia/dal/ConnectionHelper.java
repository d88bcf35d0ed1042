package org.allalia.dal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.allalia.util.Log4jProxy;

/**
 * JDBC connections and transactions through DriverManager
 *
 */
public class ConnectionHelper {

	static Log4jProxy logger = Log4jProxy.getInstance(ConnectionHelper.class);

	/**
	 * @param db
	 * @return a new auto-commit connection
	 * @throws SQLException
	 */
	public static Connection getConnection(BaseDatabaseType db) throws SQLException {
		return DriverManager.getConnection(db.getUrl(), db.getUser(), db.getPassword());
	}

	/**
	 * @param db
	 * @return a new connection with a transaction started
	 * @throws SQLException
	 */
	public static Connection startTr(BaseDatabaseType db) throws SQLException {
		Connection con = getConnection(db);
		con.setAutoCommit(false);
		return con;
	}

	/**
	 * commit the transaction, then close the resources
	 */
	public static void commitTr(ResultSet rs, Statement stmt, Connection con) throws SQLException {
		try {
			con.commit();
		} finally {
			cleanupDBResources(rs, stmt, con);
		}
	}

	/**
	 * roll the transaction back, then close the resources
	 */
	public static void rollbackTr(ResultSet rs, Statement stmt, Connection con) throws SQLException {
		try {
			con.rollback();
		} finally {
			cleanupDBResources(rs, stmt, con);
		}
	}

	/**
	 * close the resources that are not null, logging failures
	 */
	public static void cleanupDBResources(ResultSet rs, Statement stmt, Connection con) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) {
			logger.warn("failed to close result set", e);
		}
		try {
			if (stmt != null) stmt.close();
		} catch (SQLException e) {
			logger.warn("failed to close statement", e);
		}
		try {
			if (con != null) con.close();
		} catch (SQLException e) {
			logger.warn("failed to close connection", e);
		}
	}

	/**
	 * run one update statement in its own connection
	 * @param db
	 * @param sql
	 * @return the update count
	 * @throws SQLException
	 */
	public static int executeUpdate(BaseDatabaseType db, String sql) throws SQLException {
		Connection con = null;
		Statement stmt = null;
		try {
			con = getConnection(db);
			stmt = con.createStatement();
			return stmt.executeUpdate(sql);
		} finally {
			cleanupDBResources(null, stmt, con);
		}
	}
}
