package com.talsatra.dl.core.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Tells whether an address belongs to this machine.
 */
public final class IsMyInetAddress {
    private IsMyInetAddress() {}

    /**
     * True for a loopback address, the wildcard address, and an address bound to a local network
     * interface.
     */
    public static boolean isMyInetAddress(InetAddress address) {
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }
}
