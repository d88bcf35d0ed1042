/*
 * Builds one shared startup module that brings up the database-backed Quartz scheduler and stops
 * it at shutdown. A caller constructs PersistentSchedulerModule, calls setDatabase to add the
 * database dependency and record which database to use, then hands getModule to the initialization
 * framework. At initialize the module checks for a shared database and creates the Quartz tables
 * from an SQL file under the config root for HSQL. It then points QuartzConnectionProvider at the
 * database and builds, registers and starts the scheduler; shutdown finds it again by its registry
 * key.
 */
package org.allalia.schedule;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;

import org.allalia.RuntimeContext;
import org.allalia.dal.BaseDatabaseType;
import org.allalia.dal.ConnectionHelper;
import org.allalia.dal.DatabaseModule;
import org.allalia.dal.HsqlDatabaseType;
import org.allalia.initialization.BaseInitializable;
import org.allalia.initialization.BaseModule;
import org.allalia.initialization.InitializationException;
import org.allalia.util.FileUtils;
import org.allalia.util.Log4jProxy;
import org.allalia.util.StringUtil;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * A module for persistence scheduler that has misfire and restart capacity
 *
 */
public class PersistentSchedulerModule {

	static Log4jProxy logger = Log4jProxy.getInstance(PersistentSchedulerModule.class);
	/**
	 * Shared by every PersistentSchedulerModule object, so each constructor call and each
	 * setDatabase act on the same inner module.
	 */
	private static PersistentSchedulerModuleInner s_Module = null;

	/**
	 * public constructor that guards the singleton reference of this
	 * dependency module
	 */
	public PersistentSchedulerModule() {
		init();
	}

	private synchronized void init() {
		if(s_Module == null) {
			s_Module = new PersistentSchedulerModuleInner();
		}
	}

	/**
	 * Must be called before the module initializes: without it dbEnum stays null and initialize
	 * throws. Returns this so it can be chained after the constructor.
	 */
	public PersistentSchedulerModule setDatabase(BaseDatabaseType dbEnum) {
		s_Module.addDependentModule(new DatabaseModule().addDatabases(dbEnum).getModule());
		s_Module.dbEnum = dbEnum;
		return this;
	}
	
	public BaseModule getModule() {
		return s_Module;
	}

	private class PersistentSchedulerModuleInner extends BaseModule {
		
		/**
		 * Database recorded by setDatabase; used for the shared check, for running the table
		 * script and as the connection source handed to Quartz.
		 */
		private BaseDatabaseType dbEnum;

        private PersistentSchedulerModuleInner() {
			// Before quartz is initialized, it needs database configuration
        	// make sure the database supports shared connection otherwise initialized will fail
            addInitializable(new BaseInitializable() {

                @Override
                protected void initialize() {
                	// A null or non-shared database falls to the else branch and stops
                	// initialization.
                	if (dbEnum != null && dbEnum.isShared()) {
                		URL configRoot = RuntimeContext.getConfigRoot();
                		try {
                			// Both the SQL script and the properties file are resolved against
                			// this root with the URL(URL, String) rule, so a root without a
                			// trailing slash loses its last path segment.
                			if (configRoot == null) throw new InitializationException("Please specify config root where quartz.persistent.properties can be found first");
                			// Only HSQL databases get their Quartz tables created here; other
                			// databases are used as they are.
                			if (dbEnum instanceof HsqlDatabaseType) {
                				setupTables(new URL(configRoot, "hsqldb_quartz.sql"));
                			}
                			// Set before the scheduler is created, so the static database that
                			// QuartzConnectionProvider hands out connections from is already in
                			// place.
                			QuartzConnectionProvider.setDbEnum(dbEnum);
                			initPersistentScheduler(new URL(configRoot, "quartz.persistent.properties"));
                		} catch (ScheduleException e) {
                			logger.fatal("Scheduler failed to initialize", e);
                			throw new InitializationException(e);
                		} catch (MalformedURLException e) {
                			logger.fatal("Wrong path to persistent scheduler config file", e);
                			throw new InitializationException(e);
                		} catch (IOException e) {
                			logger.fatal("Error setting up the tables", e);
                			throw new InitializationException(e);
						} catch (SQLException e) {
							logger.fatal("Error setting up the tables", e);
							throw new InitializationException(e);
						}
                	} else {
           				throw new InitializationException("persistent scheduler requires a shared database"); 
                	}
                }

                @Override
                protected void shutdown() {
                	try {
						// Errors while stopping are only logged; this method does not rethrow
						// them.
						SchedulerFactory.getInstance(SchedulerTypeEnum.SCHEDULER_PERSISTENT).shutdown();
					} catch (ScheduleException e) {
						logger.error("Failed to shutdown scheduler " + SchedulerTypeEnum.SCHEDULER_PERSISTENT, e);
					}
                }
            });
        }

        /**
         * init persistent scheduler using the scheduler config
         * @param configFile
         * @throws ScheduleException
         */
        private final void initPersistentScheduler(URL configFile) throws ScheduleException {
            try {
            	Properties props = new Properties();
                {
                	// The stream is closed in finally even when load fails.
                	InputStream in = configFile.openStream();
                	try {
                		props.load(in);
                	} finally {
                		in.close();
                	}
                }
                StdSchedulerFactory factory = new StdSchedulerFactory(props);
                Scheduler scheduler = factory.getScheduler();
                // Registered as non-transient, which makes SchedulerFactory attach a
                // JobCleanupListener, and registered before start so the listener is in place
                // before any job can fire.
                SchedulerFactory.addInstance(SchedulerFactory.SCHEDULER_PERSISTENT, scheduler, false);
                scheduler.start();

                logger.info("Persistent scheduler started...");

            } catch (Exception e) {
                // Any failure, including a missing file or bad properties, surfaces as
                // ScheduleException, which initialize turns into InitializationException.
                throw new ScheduleException(e);
            }
        }
        
        /**
         * run the ";" separated statements of the sql file against the database
         */
        private void setupTables(URL sqlFile) throws IOException, SQLException {
        	String queryStr = FileUtils.readStream(sqlFile.openStream());
        	// Splitting on every ';' leaves a blank piece after the final statement; e.g. 'CREATE
        	// A; CREATE B;' gives 'CREATE A', ' CREATE B' and '', and only the first two run.
        	String[] queries = queryStr.split(";");
        	for (String query : queries) {
        		if (!StringUtil.isNullOrEmptyAfterTrim(query)) {
        			// Each non-blank piece is executed separately against the recorded database.
        			ConnectionHelper.executeUpdate(dbEnum, query);
        		}
        	}
        }

    }

}
