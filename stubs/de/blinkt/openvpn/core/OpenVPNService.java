// Stands in for de.blinkt.openvpn.core.OpenVPNService (ics-openvpn, a native VPN core; this app's fork has
// a static stop call): the service class, and stopVpn, which ends the stand-in connection.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class OpenVPNService extends Service {
    /** Stops the running VPN; it reports NOPROCESS / LEVEL_NOTCONNECTED through VpnStatus on the main looper. */
    public static void stopVpn() throws RemoteException {
        VPNLaunchHelper.stop();
    }

    /**
     * Always returns null, and the class extends Service rather than VpnService. ics-openvpn's
     * OpenVPNService returns its internal binder for its start-service action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
