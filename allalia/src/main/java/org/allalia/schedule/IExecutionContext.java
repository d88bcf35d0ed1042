package org.allalia.schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Named parameters handed to Schedulable.execute. Every value must be Serializable because the
 * context itself is. Each typed getter takes a fallback value from the caller. METHOD_TO_EXECUTE
 * and SCHEDULABLE_ID are key names reserved for the firing machinery, so user parameters should
 * not reuse them. getDateParm with includeTime false drops the time of day. getAll and putAll work
 * on the whole map at once, and clear removes every entry, reserved keys included.
 */
public interface IExecutionContext extends Serializable
{

    /**
     * method name to be executed after a schedule is fired
     */
    public static final String METHOD_TO_EXECUTE = "METHOD_TO_EXECUTE";
    
    /**
     * scheduable id after the schedule is fired
     */
    public static final String SCHEDULABLE_ID = "SCHEDULABLE_ID";

    /**
     * get an integer parameter
     * @param key
     * @return
     */
    public abstract int getIntParm(String key, int defaultValue);

    /**
     * set an integer parameter
     * @param key
     * @param value
     */
    public abstract void setIntParm(String key, int value);

    /**
     * get a long parameter
     * @param key
     * @return
     */
    public abstract long getLongParm(String key, long defaultValue);

    /**
     * set a long parameter
     * @param key
     * @param value
     */
    public abstract void setLongParm(String key, long value);

    /**
     * get a double parameter
     * @param key
     * @return
     */
    public abstract double getDoubleParm(String key, double defaultValue);

    /**
     * set a double parameter
     * @param key
     * @param value
     */
    public abstract void setDoubleParm(String key, double value);

    /**
     * get a boolean parameter
     * @param key
     * @return
     */
    public abstract boolean getBooleanParm(String key, boolean defaultValue);

    /**
     * set a boolean parameter
     * @param key
     * @param value
     */
    public abstract void setBooleanParm(String key, boolean value);

    /**
     * get date parm cuts off hh:mm:ss if includeTime is false
     * @param key
     * @param includeTime
     * @return
     */
    public abstract Date getDateParm(String key, boolean includeTime, Date defaultValue);

    /**
     * set a Date parameter
     * @param key
     * @param value
     */
    public abstract void setDateParm(String key, Date value);

    /**
     * get a string parameter
     * @param key
     * @param defaultValue
     * @return
     */
    public abstract String getStringParm(String key, String defaultValue);

    /**
     * set a string parameter
     * @param key
     * @param value
     */
    public abstract void setStringParm(String key, String value);

    /**
     * get a value parameter
     * @param key
     * @return
     */
    public abstract Serializable getParm(String key);

    /**
     * set a parameter
     * @param key
     * @param value
     */
    public abstract void setParm(String key, Serializable value);

    /**
     * remove a parameter
     * @param key
     */
    public abstract void removeParm(String key);

    /**
     * clear all the parameters
     */
    public abstract void clear();

    /**
     * get all
     * @return
     */
    public abstract Map getAll();
    
    /**
     * put all
     * @param values
     */
    public abstract void putAll(Map values);
}
