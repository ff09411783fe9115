// Stands in for de.blinkt.openvpn.core.PRNGFixes (ics-openvpn): the fixes are for old Android random
// number generators, so applying them does nothing here.
package de.blinkt.openvpn.core;

public final class PRNGFixes {
    private PRNGFixes() {
    }

    /**
     * Empty here. ics-openvpn's version registers a Linux PRNG SecureRandom provider on the old
     * Android versions that need it.
     */
    public static void apply() {
    }
}
