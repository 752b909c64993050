package com.bramedex;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Gets if the device has a network: some interface other than the loopback one is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces, which counts
            // as no network.
            while ((interfaces != null) && (interfaces.hasMoreElements())) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Up only means the interface is active. It says nothing about reaching any
                // server.
                if ((networkInterface.isUp()) && (!networkInterface.isLoopback())) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read, so there is no network.
        }
        return false;
    }
}
