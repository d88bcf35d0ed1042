package org.allalia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An IP-v4 address.
 */
public class IPv4Address implements Comparable<IPv4Address> {

	/**
	 * The long representation of IP
	 */
	private long ip;
	
	/**
	 * The string representation of IP
	 */
	private String ipDotted;
	
	/**
	 * Constructor that takes a dotted string representation of
	 * IP Address and validates its generating the long value
	 * to base the comparison on
	 */
	public IPv4Address(String ipAddress) throws InvalidIPv4AddressException {
		// isValid also stores the numeric value in ip, so getIPv4Number is ready once this
		// returns.
		if(isValid(ipAddress)) {
			this.ipDotted = ipAddress;
		} else {
			throw new InvalidIPv4AddressException(ipAddress);
		}
	}
	
	/**
	 * Dotted String representation of IPv4 address
	 */
	public String toString() {
		return this.ipDotted;
	}
	
	/**
	 * @return the underlying long value of this IPv4 address
	 */
	public long getIPv4Number() {
		return this.ip;
	}
	
	/**
	 * Validates and caches the actual long value that this is representing
	 */
	private boolean isValid(String ipAddress) {
		boolean isValid = false;
		if(ipAddress != null && ipAddress.length()>0) {
			// Splits on literal dots; Java drops trailing empty parts, so "1.2.3.4." also gives
			// four parts.
			String[] octets = ipAddress.split("\\.");
			if(octets != null && octets.length == 4) {
				try {
					long ip = 0;
					for(int i=0;i<4;i++) {
						int octet = Integer.parseInt(octets[i]);
						if(octet >= 0 && octet < 256) {
							ip += octet * ((long)Math.pow(256, 3 - i));
							// True only once the fourth octet passes, so breaking on an
							// out-of-range octet leaves it false.
							isValid = (i==3);
						} else {
							break;
						}
					}
					if(isValid) {
						this.ip = ip;
					}
				} catch(NumberFormatException nfe) {
					// Empty or non-numeric octets, as in "1..2.3", end up here.
					isValid = false;
				}
			}
		}
		return isValid;
	}
	/**
	 * Equal by numeric value, regardless of the dotted text.
	 */
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof IPv4Address) {
			IPv4Address address = (IPv4Address)o;
			result = (this.getIPv4Number() == address.getIPv4Number());
		}
		return result;
	}

	/**
	 * Hash of the numeric value, as equals compares it.
	 */
	public int hashCode() {
		return (int)(ip ^ (ip >>> 32));
	}
	
	/**
	 * Returns -1, 0 or 1 from the long values.
	 */
	public int compareTo(IPv4Address address) {
		int i = 0;
		if(this.getIPv4Number() < address.getIPv4Number()) {
			i = -1;
		} else if (this.getIPv4Number() > address.getIPv4Number()) {
			i = 1;
		}
		return i;				
	}
	
	/**
	 * @param ipAddresses
	 * @return true if the set of ipAddresses are contiguous
	 * false otherwise
	 */
	public static boolean isContiguous(String[] ipAddresses) throws InvalidIPv4AddressException {
		// Null or empty input gives false and a single address gives true. Any unparsable address
		// throws. After sorting, each neighbour must be exactly one higher, so duplicates give
		// false.
		boolean result = false;
		if(ipAddresses != null && ipAddresses.length > 0) {
			List<IPv4Address> ipv4Addresses = new ArrayList<IPv4Address>();
			for(String ipAddr : ipAddresses) {
				ipv4Addresses.add(new IPv4Address(ipAddr));
			}
			Collections.sort(ipv4Addresses);
			int i=0;
			for(IPv4Address current : ipv4Addresses) {
				if(i < ipv4Addresses.size()-1) {
					i++;
					IPv4Address next = ipv4Addresses.get(i);
					if(next.getIPv4Number() == current.getIPv4Number() + 1l) {
						result = true;
					} else {
						result = false;
						break;
					}
				} else {
					result = true;
					break;
				}
			}
		}
		return result;
	}	
	
}
