/*
 * Stand-in for the VPN engine's status (ics-openvpn), which no registry serves here: it keeps the
 * last state and passes states and the traffic counts it is given on to its listeners.
 */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_START,
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED
    }

    public interface StateListener {
        void updateState(ConnectionStatus level, String message);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long lastIn;
    private static long lastOut;

    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void updateStateString(ConnectionStatus level, String message) {
        lastLevel = level;
        if (level == ConnectionStatus.LEVEL_START) {
            lastIn = 0;
            lastOut = 0;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(level, message);
        }
    }

    /**
     * The session's totals; the differences from the last totals are passed on with them.
     */
    public static void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}
