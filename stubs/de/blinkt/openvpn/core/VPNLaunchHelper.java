// Stands in for the "start a profile" entry of ics-openvpn (de.blinkt.openvpn.core.VPNLaunchHelper), a
// native VPN core. No tunnel is opened: on the main looper it reports WAIT, then AUTH, then CONNECTED for
// the profile's first "remote <host> [port]" line, and then growing byte counts once a second until the
// VPN is stopped (OpenVPNService.stopVpn) or another profile is started. A profile without a remote line
// stays in WAIT, as a client whose server never answers.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VPNLaunchHelper {
    private static int run;
    private static long bytesIn;
    private static long bytesOut;

    /**
     * The context is ignored and no service is started. ics-openvpn uses the context to start
     * OpenVPNService with the profile.
     */
    public static void startOpenVpn(String profileText, Context context) {
        final String remote = findRemote(profileText);
        final int thisRun = nextRun();
        post(thisRun, 0, () -> VpnStatus.updateStateString("WAIT", "", 0,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, null));
        if (remote == null) {
            return;
        }
        post(thisRun, 500, () -> VpnStatus.updateStateString("AUTH", "", 0,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, null));
        post(thisRun, 1000, () -> {
            VpnStatus.setConnectedVPN(remote);
            VpnStatus.updateStateString("CONNECTED", "SUCCESS," + remote, 0, ConnectionStatus.LEVEL_CONNECTED, null);
            bytesIn = 0;
            bytesOut = 0;
            VpnStatus.updateByteCount(0, 0);
            post(thisRun, 1000, new Runnable() {
                @Override
                public void run() {
                    // The counts grow by a fixed 48 KiB in and 12 KiB out each second, while
                    // ics-openvpn reports the tunnel's real traffic.
                    bytesIn += 48 * 1024;
                    bytesOut += 12 * 1024;
                    VpnStatus.updateByteCount(bytesIn, bytesOut);
                    post(thisRun, 1000, this);
                }
            });
        });
    }

    /** Ends the current run and reports that no VPN process is running. */
    static void stop() {
        final int thisRun = nextRun();
        post(thisRun, 0, () -> VpnStatus.updateStateString("NOPROCESS", "No process running.", 0,
                ConnectionStatus.LEVEL_NOTCONNECTED, null));
    }

    private static String findRemote(String profileText) {
        if (profileText == null) {
            return null;
        }
        for (String line : profileText.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 2 && words[0].equals("remote")) {
                return words[1];
            }
        }
        return null;
    }

    private static synchronized int nextRun() {
        return ++run;
    }

    private static synchronized boolean isCurrent(int thisRun) {
        return run == thisRun;
    }

    private static void post(final int thisRun, long delayMillis, final Runnable step) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isCurrent(thisRun)) {
                step.run();
            }
        }, delayMillis);
    }
}
