package org.allalia.locking.dal;

import java.util.Date;

import org.allalia.dal.IData;

/**
 * GlobalSemaphore data object
 *
 */
public class GlobalSemaphoreDO implements IData {
	/**
     * table name
     */
    public static final String TABLENAME = "GLOBAL_SEMAPHORE";
	// private fields
	private long semaphoreId;
	/**
	 * The key is the only field toString prints.
	 */
	private String semaphoreKey;
	private Date creationDate;
	private Date lastModifiedDate;
	
	/**
	 * @see IData
	 */
	public long getPrimaryKey() {
		// IData's primary key is the semaphore id, so this and getSemaphoreId always return the
		// same value.
		return semaphoreId;
	}

	/**
	 * @return the table name
	 */
	public static String getTABLENAME() {
		return TABLENAME;
	}	

	/**
	 * @return the creation date
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * @param date the creation date to set
	 */
	public void setCreationDate(Date date) {
		this.creationDate = date;
	}

	/**
	 * @return the last modified date
	 */
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * @param date the last modified date to set
	 */
	public void setLastModifiedDate(Date date) {
		this.lastModifiedDate = date;
	}

	/**
	 * @return the semaphore id
	 */
	public long getSemaphoreId() {
		return semaphoreId;
	}

	/**
	 * @param semaphoreId the semaphore id to set
	 */
	public void setSemaphoreId(long semaphoreId) {
		this.semaphoreId = semaphoreId;
	}

	/**
	 * @return the semaphore key
	 */
	public String getSemaphoreKey() {
		return semaphoreKey;
	}

	/**
	 * @param semaphoreKey the semaphore key to set
	 */
	public void setSemaphoreKey(String semaphoreKey) {
		this.semaphoreKey = semaphoreKey;
	}

	/**
	 * Id and dates are left out of the text, so two rows with the same key print alike.
	 */
	public String toString() {
		return " semaphoreKey = " + semaphoreKey;
	}
}
