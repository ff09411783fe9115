// Stands in for de.blinkt.openvpn.core.VpnStatus (ics-openvpn, a native VPN core): the process-wide
// connection state and byte counts, handed to listeners as they change (and the last ones to a listener
// when it is added).
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastStateMessage = "";
    private static int lastStateResId;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static Intent lastIntent;
    private static final long[] lastByteCount = new long[4];
    private static String lastConnectedVpn;

    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.updateState(lastState, lastStateMessage, lastStateResId, lastLevel, lastIntent);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        listener.updateByteCount(lastByteCount[0], lastByteCount[1], lastByteCount[2], lastByteCount[3]);
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /**
     * ics-openvpn drops a WAIT or AUTH state that arrives while the level is CONNECTED. This stub
     * has no such check, so those states replace CONNECTED, as when another profile starts during
     * a connection.
     */
    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level, Intent intent) {
        lastState = state;
        lastStateMessage = msg;
        lastStateResId = resid;
        lastLevel = level;
        lastIntent = intent;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, resid, level, intent);
        }
    }

    /** Takes the running totals; listeners also get the growth since the last count (totals that went down
     * belong to a new connection, whose growth is the whole total). */
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in >= lastByteCount[0] ? in - lastByteCount[0] : in;
        long diffOut = out >= lastByteCount[1] ? out - lastByteCount[1] : out;
        lastByteCount[0] = in;
        lastByteCount[1] = out;
        lastByteCount[2] = diffIn;
        lastByteCount[3] = diffOut;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    /** Records the connected VPN (in this stand-in: the remote host of the profile) and tells the listeners. */
    public static synchronized void setConnectedVPN(String uuid) {
        lastConnectedVpn = uuid;
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    /** The remote host of the last profile that reached CONNECTED, or null. */
    public static String getLastConnectedVpn() {
        return lastConnectedVpn;
    }
}
