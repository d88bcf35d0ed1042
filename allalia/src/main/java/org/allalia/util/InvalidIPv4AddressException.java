/*
 * Checked exception for a rejected IPv4 address string; the message ends with that input.
 */
package org.allalia.util;

public class InvalidIPv4AddressException extends Exception {
	public static final long serialVersionUID = -3387516883124229868L;
	public InvalidIPv4AddressException() {
	}
	public InvalidIPv4AddressException(String ipAddress) {
		super("Invalid IPv4 Address: " + ipAddress);
	}
}
