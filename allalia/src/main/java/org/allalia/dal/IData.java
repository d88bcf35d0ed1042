package org.allalia.dal;

/**
 * A data object stored in a table
 *
 */
public interface IData {

	/**
	 * @return the primary key of the row
	 */
	long getPrimaryKey();
}
