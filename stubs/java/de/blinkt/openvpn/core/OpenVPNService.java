/*
 * Stand-in for the VPN engine's service (ics-openvpn), which no registry serves here. It tunnels
 * nothing: starting a profile reports the states a connection goes through, stopping reports not
 * connected.
 */
package de.blinkt.openvpn.core;

import android.app.Activity;

public class OpenVPNService {

    /** The activity that the engine's notification opens. */
    private static Class<? extends Activity> logPendingActivityClass;

    public static void setLogPendingActivityClass(Class<? extends Activity> activityClass) {
        logPendingActivityClass = activityClass;
    }

    /**
     * Starts a tunnel with the text of an .ovpn profile and its credentials.
     */
    public static void startVpn(String profile, String username, String password) {
        VpnStatus.updateStateString(VpnStatus.ConnectionStatus.LEVEL_START, "در حال اتصال...");
        VpnStatus.updateStateString(VpnStatus.ConnectionStatus.LEVEL_CONNECTED, "متصل");
    }

    public static void stopVpn() {
        VpnStatus.updateStateString(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, "قطع");
    }
}
