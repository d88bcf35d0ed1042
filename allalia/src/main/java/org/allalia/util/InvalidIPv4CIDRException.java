/*
 * Checked exception for a rejected CIDR string; the message ends with that input text.
 */
package org.allalia.util;

public class InvalidIPv4CIDRException extends Exception {
	
	public static final long serialVersionUID = -3387516993124229868L;
	
	public InvalidIPv4CIDRException() {
	}
	
	public InvalidIPv4CIDRException(String cidr) {
		super("Invalid IPv4 CIDR Representation: " + cidr);
	}	
}
