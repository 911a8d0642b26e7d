package com.evneria.AlfarizkiDev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether this device has a network: any interface other than loopback that is up.
 */
public final class NetworkChecker {

    public static boolean isAvailable() {
        try {
            // Any interface that is up and not loopback counts, with or without a route out; an
            // enumeration error gives false.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
