// Stands in for de.blinkt.openvpn.core.StatusListener (ics-openvpn): would bind to the VPN process's
// status service; here VpnStatus lives in the app's process, so there is nothing to bind.
package de.blinkt.openvpn.core;

import android.content.Context;

public class StatusListener {
    public void init(Context context) {
    }
}
