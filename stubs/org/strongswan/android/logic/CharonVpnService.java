// Stands in for org.strongswan.android.logic.CharonVpnService (strongSwan for Android, a native VPN core):
// the service that runs the IKE daemon; here its DISCONNECT action stops the VpnStateService stand-in.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CharonVpnService extends Service {
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";

    /**
     * Only the DISCONNECT action is handled, and any other intent is ignored. strongSwan's service
     * starts the profile named in the intent's extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_ACTION.equals(intent.getAction())) {
            VpnStateService.stopProfile();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
