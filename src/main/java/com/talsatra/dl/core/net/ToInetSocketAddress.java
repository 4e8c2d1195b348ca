package com.talsatra.dl.core.net;

import com.google.common.base.Function;
import com.google.common.net.HostAndPort;

import java.net.InetSocketAddress;

/**
 * Resolves a host and port to a socket address.
 */
public enum ToInetSocketAddress implements Function<HostAndPort, InetSocketAddress> {
    INSTANCE;

    @Override
    public InetSocketAddress apply(HostAndPort hostAndPort) {
        return new InetSocketAddress(hostAndPort.getHostText(), hostAndPort.getPort());
    }
}
