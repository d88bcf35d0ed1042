/*
 * Wraps a log4j logger so each message is converted to text before logging, with a null message
 * logged as the text null. Instances come only from the static factories, which build a new
 * wrapper on every call around the log4j logger for a class or name.
 */
package org.allalia.util;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jProxy {

	private Category logger;
	private Log4jProxy(Category logger) {
		this.logger = logger;
	}
	
    /**
     * Each level has a plain and a Throwable form; the Throwable form passes t on so log4j records
     * it with the message.
     */
    public void debug(Object message) {
        logger.debug(message != null ? message.toString() : "null");
    }

    public void debug(Object message, Throwable t) {
        logger.log(Level.DEBUG, message != null ? message.toString() : "null", t);
    }

    public void error(Object message) {
        logger.log(Level.ERROR, message != null ? message.toString() : "null");
    }

    public void error(Object message, Throwable t) {
        logger.log(Level.ERROR, message != null ? message.toString() : "null", t);
    }

    public void fatal(Object message) {
        logger.log(Level.FATAL, message != null ? message.toString() : "null");
    }

    public void fatal(Object message, Throwable t) {
        logger.log(Level.FATAL, message != null ? message.toString() : "null", t);
    }

    public void info(Object message) {
        logger.log(Level.INFO, message != null ? message.toString() : "null");
    }

    public void info(Object message, Throwable t) {
        logger.log(Level.INFO, message != null ? message.toString() : "null", t);
    }

    public void warn(Object message) {
        logger.log(Level.WARN, message != null ? message.toString() : "null");
    }

    public void warn(Object message, Throwable t) {
        logger.log(Level.WARN, message != null ? message.toString() : "null", t);
    }

    /**
     * Callers can check these before building costly messages, since the conversion to text
     * happens even when the level is off.
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public static Log4jProxy getInstance(Class clazz) {
        return new Log4jProxy(Logger.getLogger(clazz));
    }
    
    public static Log4jProxy getInstance(String name) {
        return new Log4jProxy(Logger.getLogger(name));
    }
    
    /**
     * Same result as getInstance; both names build a fresh wrapper.
     */
    public static Log4jProxy getLogger(Class clazz) {
        return new Log4jProxy(Logger.getLogger(clazz));
    }
    
    public static Log4jProxy getLogger(String name) {
        return new Log4jProxy(Logger.getLogger(name));
    }
}
