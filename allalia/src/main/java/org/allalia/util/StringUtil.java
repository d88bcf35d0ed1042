package org.allalia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * String helpers
 *
 */
public class StringUtil {

	/**
	 * @param s
	 * @return true if s is null or has no character
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * @param s
	 * @return true if s is null or has only white space
	 */
	public static boolean isNullOrEmptyAfterTrim(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * cut a string to at most length characters
	 * @param s
	 * @param length
	 * @return
	 */
	public static String trimToLength(String s, int length) {
		return s != null && s.length() > length ? s.substring(0, length) : s;
	}

	/**
	 * join the elements of a collection with a separator
	 * @param c
	 * @param separator
	 * @return
	 */
	public static String join(Collection c, String separator) {
		StringBuffer buf = new StringBuffer();
		for (Iterator iter = c.iterator(); iter.hasNext();) {
			buf.append(iter.next());
			if (iter.hasNext()) {
				buf.append(separator);
			}
		}
		return buf.toString();
	}

	/**
	 * join the entries of a map as key=value with a separator
	 * @param m
	 * @param separator
	 * @return
	 */
	public static String join(Map m, String separator) {
		return join(m.entrySet(), separator);
	}

	/**
	 * split a string at any of the delimiter characters, leaving out empty parts
	 * @param s
	 * @param delimiters
	 * @return
	 */
	public static List<String> split(String s, String delimiters) {
		List<String> parts = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
		while (tokenizer.hasMoreTokens()) {
			parts.add(tokenizer.nextToken());
		}
		return parts;
	}

	/**
	 * null safe, case insensitive comparison
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean equalIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
