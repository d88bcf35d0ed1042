package org.allalia.util;

/**
 * An IP-v4 CIDR representation
 */
public class IPv4CIDR {
	
	/**
	 * The string representation of CIDR
	 */
	private String cidr;
	
	/**
	 * The ip address that makes up the first portion of CIDR
	 */
	private IPv4Address network;
	
	/**
	 * The number representing the # of ones leading the prefix
	 * in net mask
	 */
	private int prefix;
	/**
	 * Constructor that takes a CIDR String representation
	 * and validates its
	 */
	public IPv4CIDR(String cidr) throws InvalidIPv4CIDRException {
		// isValid stores network and prefix only when the whole string passes.
		if(isValid(cidr)) {
			this.cidr = cidr;
		} else {
			throw new InvalidIPv4CIDRException(cidr);
		}
	}
	
	/**
	 * string representation of IPv4 CIDR
	 */
	public String toString() {
		return this.cidr;
	}
	
	/**
	 * @return the prefix length of this CIDR
	 */
	public int getPrefixLength() {
		return this.prefix;
	}
	
	/**
	 * Validates and caches the network address and prefix length
	 */
	private boolean isValid(String cidr) {
		boolean isValid = false;
		if(cidr != null && cidr.length()>0) {
			// Exactly one slash is required.
			String[] parts = cidr.split("\\/");
			if(parts != null && parts.length == 2) {
				try {
					IPv4Address address = new IPv4Address(parts[0]);
					int prefix = Integer.parseInt(parts[1]);
					if(prefix >= 0 && prefix <= 32) {
						this.network = address;
						this.prefix = prefix;
						isValid = true;
					}
				} catch(InvalidIPv4AddressException iiae) {
					isValid = false;
				} catch(NumberFormatException nfe) {
					isValid = false;
				}
			}
		}
		return isValid;
	}
	
	public boolean isIPInNetwork(String address) throws InvalidIPv4AddressException {
		boolean inNetwork = false;
		// Null or empty input gives false; an unparsable address throws.
		if(address != null && address.length()>0) {
			IPv4Address ipAddress = new IPv4Address(address);
			if(ipAddress != null && this.network != null) {
				StringBuffer leadingOnes = new StringBuffer();
				for(int i=1;i<=this.prefix;i++) {
					leadingOnes.append(1);
				}
				long mask = 0l;
				// Skipped for prefix 0 because parseLong rejects an empty string; the mask then
				// stays 0 and matches every address.
				if(leadingOnes.toString().length()>0) {
					mask =  Long.parseLong(leadingOnes.toString(), 2);
				}
				// Moves the ones to the top of 32 bits: prefix 24 gives 0xFFFFFF << 8 =
				// 0xFFFFFF00.
				mask = mask << (32 - this.prefix);
				long ip = ipAddress.getIPv4Number();
				long network = this.network.getIPv4Number();
				inNetwork = ((network & mask) == (ip & mask));
			}
		}
		return inNetwork;
	}
	

}
