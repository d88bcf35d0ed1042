package org.allalia.config;

/**
 * Runtime settings; change them before the parts that read them start
 *
 */
public class AllaLiaRuntimeConfigs {

	/**
	 * core threads of the priority round-robin thread pool
	 */
	public static int coreThreadSize = 5;

	/**
	 * maximum threads of the priority round-robin thread pool
	 */
	public static int maxThreadSize = 10;

	/**
	 * idle time in seconds before a thread above the core size ends
	 */
	public static long maxIdleTimeSec = 60;

	/**
	 * default time to live of jms messages in milliseconds, 0 never expires
	 */
	public static long messageTTL = 0;

	/**
	 * JNDI initial context factory of the jms provider
	 */
	public static String jmsIntialContextFactory = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";

	/**
	 * JNDI name of the jms connection factory
	 */
	public static String jmsConnectionFactory = "ConnectionFactory";
}
