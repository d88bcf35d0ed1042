/*
 * Collects database definitions and registers one initializable with its BaseModule. When the
 * module is initialized, each database listed at that moment is opened once and the connection
 * closed at once, so a bad URL or bad credentials stop startup.
 */
package org.allalia.dal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.allalia.initialization.BaseInitializable;
import org.allalia.initialization.BaseModule;
import org.allalia.initialization.InitializationException;

/**
 * Module that readies databases: each must accept a connection
 *
 */
public class DatabaseModule {

	private List<BaseDatabaseType> databases = new ArrayList<BaseDatabaseType>();

	private BaseModule module = new BaseModule();

	public DatabaseModule() {
		module.addInitializable(new BaseInitializable() {
			@Override
			protected void initialize() {
				for (BaseDatabaseType db : databases) {
					try {
						// The first SQLException ends the loop as an InitializationException;
						// BaseModule then never marks itself initialized.
						ConnectionHelper.cleanupDBResources(null, null, ConnectionHelper.getConnection(db));
					} catch (SQLException e) {
						throw new InitializationException(e);
					}
				}
			}
			@Override
			protected void shutdown() {
				// connections are closed after each use
			}
		});
	}

	public DatabaseModule addDatabases(BaseDatabaseType... dbs) {
		for (BaseDatabaseType db : dbs) {
			databases.add(db);
		}
		// Returns this so that calls can be chained.
		return this;
	}

	public BaseModule getModule() {
		return module;
	}
}
