/*
 * Holds an IPv4 address with a prefix length. It turns dotted netmasks into prefix lengths and
 * clears host bits to get the network address. Addresses become longs through ipToLong and are
 * formatted back as dotted quads.
 */
package de.blinkt.openvpn.core;

import java.util.Locale;

final class CidrAddress {
    int prefixLength;
    String address;

    public CidrAddress(String ipv4, int prefix) {
        this.prefixLength = prefix;
        this.address = ipv4;
    }

    public CidrAddress(String ipv4, String netmask) {
        this.address = ipv4;
        this.prefixLength = netmaskToLength(netmask);
    }
    public static int netmaskToLength (String mask){

        // bit 32 is set so the loop below always ends
        long netmask = CidrAddress.ipToLong(mask) + 0x100000000L;

        int prefixLength = 0;
        while ((netmask & 0x1L) == 0) {
            prefixLength++;
            netmask = netmask >> 1;
        }

        // check prefix
        if (netmask != ((0x1L << 33 - prefixLength) -1))
            return 32;

        return 32 - prefixLength;

    }

    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
    }

    public boolean normalizeToNetwork() {
        long ipLong = ipToLong(this.address);
        long mask = 0xffffffffL << (32 - this.prefixLength);

        long network = ipLong & mask;

        if (network != ipLong) {
            address = String.format(Locale.US, "%d.%d.%d.%d", (network & 0xff000000) >> 24, (network & 0xff0000) >> 16, (network & 0xff00) >> 8, (network & 0xff));
            return true;

        } else
            return false;
    }

    static long ipToLong(String ipv4) {
        String[] parts = ipv4.split("\\.");

        long ipLong = 0;

        ipLong += Long.parseLong(parts[0]) << 24;
        ipLong += Integer.parseInt(parts[1]) << 16;
        ipLong += Integer.parseInt(parts[2]) << 8;
        ipLong += Integer.parseInt(parts[3]);

        return ipLong;
    }
}
