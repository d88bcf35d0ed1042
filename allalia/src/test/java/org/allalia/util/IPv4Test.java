/*
 * Checks parsing, ordering, equality and contiguity of IPv4Address, and IPv4CIDR prefix parsing
 * and membership, with the exceptions for malformed input.
 */
package org.allalia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class IPv4Test {

	@Test
	public void parsesAndComparesAddresses() throws Exception {
		IPv4Address a = new IPv4Address("10.0.1.2");
		// Octets combine base 256: 10 times 16777216 plus 1 times 256 plus 2 gives 167772418.
		assertEquals(10L * 256 * 256 * 256 + 256 + 2, a.getIPv4Number());
		assertEquals("10.0.1.2", a.toString());
		assertEquals(-1, a.compareTo(new IPv4Address("10.0.1.3")));
		assertEquals(1, new IPv4Address("192.168.0.1").compareTo(a));
		// Leading zeros parse to the same number, so equals and hashCode must agree.
		assertEquals(new IPv4Address("010.0.1.2"), a);
		assertTrue(new HashSet<IPv4Address>(Arrays.asList(a)).contains(new IPv4Address("010.0.1.2")));
		// Three octets, an octet over 255, an empty octet, letters and an empty string must each
		// fail, with the input in the message.
		for (String bad : new String[] {"10.0.1", "10.0.1.256", "1..2.3", "a.b.c.d", ""}) {
			try {
				new IPv4Address(bad);
				fail(bad);
			} catch (InvalidIPv4AddressException e) {
				assertTrue(e.getMessage().contains(bad));
			}
		}
	}

	@Test
	public void contiguousAddresses() throws Exception {
		assertTrue(IPv4Address.isContiguous(new String[] {"10.0.0.3", "10.0.0.1", "10.0.0.2"}));
		// Order does not matter and the run may cross an octet boundary; a repeat or an empty
		// array is not contiguous.
		assertTrue(IPv4Address.isContiguous(new String[] {"10.0.0.255", "10.0.1.0"}));
		assertFalse(IPv4Address.isContiguous(new String[] {"10.0.0.1", "10.0.0.3"}));
		assertFalse(IPv4Address.isContiguous(new String[] {"10.0.0.1", "10.0.0.1"}));
		assertFalse(IPv4Address.isContiguous(new String[0]));
	}

	@Test
	public void addressesInNetwork() throws Exception {
		IPv4CIDR cidr = new IPv4CIDR("192.168.1.0/24");
		assertEquals(24, cidr.getPrefixLength());
		assertTrue(cidr.isIPInNetwork("192.168.1.200"));
		assertFalse(cidr.isIPInNetwork("192.168.2.1"));
		// A /0 network matches every address and a /32 only itself.
		assertTrue(new IPv4CIDR("0.0.0.0/0").isIPInNetwork("8.8.8.8"));
		assertFalse(new IPv4CIDR("10.0.0.1/32").isIPInNetwork("10.0.0.2"));
		for (String bad : new String[] {"192.168.1.0", "192.168.1.0/33", "192.168.1/24", "1.2.3.4/x"}) {
			try {
				new IPv4CIDR(bad);
				fail(bad);
			} catch (InvalidIPv4CIDRException e) {
				assertTrue(e.getMessage().contains(bad));
			}
		}
		// A malformed address gives the address exception, not the CIDR one.
		try {
			cidr.isIPInNetwork("192.168.1");
			fail();
		} catch (InvalidIPv4AddressException e) {
			// expected
		}
	}
}
