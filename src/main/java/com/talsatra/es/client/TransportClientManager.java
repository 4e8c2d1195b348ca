/*
 * Builds a transport client connected to every address in a non-empty set, and shuts it down at
 * most once.
 */
package com.talsatra.es.client;

import com.google.common.base.Preconditions;

import java.net.InetSocketAddress;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class TransportClientManager implements ClientManager {
    private static final Logger LOG = Logger.getLogger(TransportClientManager.class);

    private final TransportClient client;

    public TransportClientManager(Settings settings, boolean loadConfigFilesIfPresent, Set<InetSocketAddress> addresses) {
        // A null or empty set fails with IllegalArgumentException before any client is created.
        Preconditions.checkArgument(addresses != null && !addresses.isEmpty());
        client = new TransportClient(settings, loadConfigFilesIfPresent);
        for (InetSocketAddress addr : addresses) {
            client.addTransportAddress(new InetSocketTransportAddress(addr));
        }
    }

    @Override
    public TransportClient get() {
        return client;
    }

    /**
     * Read and written only inside the synchronized close.
     */
    private boolean isClosed = false;

    @Override
    synchronized public void close() {
        // Repeat calls return at once, without logging or closing again.
        if (isClosed)
            return;

        LOG.info("Shutting down client.");

        client.close();

        // Set only after client.close returns, so if it throws, the flag stays false and a later
        // call tries again.
        isClosed = true;
    }
}
