// Stands in for org.strongswan.android.logic.VpnStateService (strongSwan for Android, a native VPN core):
// the process-wide IKEv2 connection state and its listeners. No tunnel is opened: startProfile reports
// CONNECTING, then CONNECTED a second later for a profile naming its gateway (a "remote <host>" line, or
// a gateway key: "gateway <host>", "gateway=<host>", "gateway: <host>", "gateway":"<host>"); a profile
// without one stays CONNECTING, as a client whose server never answers. stopProfile (also disconnect() and
// CharonVpnService's DISCONNECT action) reports DISCONNECTING, then DISABLED. Listeners hear on the main
// looper.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private static final Pattern GATEWAY = Pattern.compile("(?:^|[\\s{,\"])(?:remote|gateway)\"?\\s*[=:\\s]\\s*\"?([^\\s\",}]+)");
    private static final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private static State state = State.DISABLED;
    private static ErrorState errorState = ErrorState.NO_ERROR;
    private static String gateway;
    private static int run;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public void disconnect() {
        stopProfile();
    }

    /** The gateway of the last profile that reached CONNECTED, or null. */
    public static String getGateway() {
        return gateway;
    }

    public static void startProfile(Context context, String profileText) {
        Matcher matcher = GATEWAY.matcher(profileText == null ? "" : profileText);
        final String host = matcher.find() ? matcher.group(1) : null;
        final int thisRun = nextRun();
        post(thisRun, 0, State.CONNECTING, null);
        if (host != null) {
            post(thisRun, 1000, State.CONNECTED, host);
        }
    }

    public static void stopProfile() {
        final int thisRun = nextRun();
        post(thisRun, 0, State.DISCONNECTING, null);
        post(thisRun, 300, State.DISABLED, null);
    }

    private static synchronized int nextRun() {
        return ++run;
    }

    private static void post(final int thisRun, long delayMillis, final State newState, final String host) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (VpnStateService.class) {
                if (run != thisRun) {
                    return;
                }
                state = newState;
                // Every step resets the error to NO_ERROR, so this stub never reports a failure.
                // strongSwan sets it from the daemon's errors, such as AUTH_FAILED or
                // LOOKUP_FAILED.
                errorState = ErrorState.NO_ERROR;
                if (host != null) {
                    gateway = host;
                }
            }
            for (VpnStateListener listener : listeners) {
                listener.stateChanged();
            }
        }, delayMillis);
    }
}
