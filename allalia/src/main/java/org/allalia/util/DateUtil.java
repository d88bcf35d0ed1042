package org.allalia.util;

import java.util.Date;

/**
 * Date helpers
 *
 */
public class DateUtil {

	/**
	 * earlier of two dates
	 * @param d1
	 * @param d2
	 * @param nullWins true: a null date means unbounded and is returned; false: a null date is ignored
	 * @return
	 */
	public static Date min(Date d1, Date d2, boolean nullWins) {
		if (d1 == null || d2 == null) {
			return nullWins ? null : (d1 == null ? d2 : d1);
		}
		return d1.before(d2) ? d1 : d2;
	}

	/**
	 * later of two dates
	 * @param d1
	 * @param d2
	 * @param nullWins true: a null date means unbounded and is returned; false: a null date is ignored
	 * @return
	 */
	public static Date max(Date d1, Date d2, boolean nullWins) {
		if (d1 == null || d2 == null) {
			return nullWins ? null : (d1 == null ? d2 : d1);
		}
		return d1.after(d2) ? d1 : d2;
	}
}
