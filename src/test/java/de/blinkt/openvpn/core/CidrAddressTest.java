/*
 * Checks CidrAddress: a dotted netmask becomes a prefix length, toString prints "address/length",
 * and normalizeToNetwork clears the host bits. normalizeToNetwork reports true only when it
 * changed the address.
 */
package de.blinkt.openvpn.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class CidrAddressTest {
    @Test
    public void netmaskGivesPrefixAndNonContiguousMaskGives32() {
        assertEquals("10.0.0.1/24", new CidrAddress("10.0.0.1", "255.255.255.0").toString());
        assertEquals(0, CidrAddress.netmaskToLength("0.0.0.0"));
        assertEquals(32, CidrAddress.netmaskToLength("255.255.255.255"));
        // A mask whose one-bits are not contiguous gives 32.
        assertEquals(32, CidrAddress.netmaskToLength("255.0.255.0"));
    }

    @Test
    public void normalizeClearsHostBitsOnly() {
        CidrAddress host = new CidrAddress("192.168.7.130", 25);
        // With /25, 130 (binary 10000010) keeps only its top bit, giving 128, so the address
        // changes and the call returns true.
        assertTrue(host.normalizeToNetwork());
        assertEquals("192.168.7.128/25", host.toString());
        // The address is already a network address, so nothing changes and the call returns false.
        assertFalse(host.normalizeToNetwork());
    }
}
