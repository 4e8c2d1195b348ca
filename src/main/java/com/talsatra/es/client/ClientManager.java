package com.talsatra.es.client;

/**
 * Provides the Client-type operations.
 * @see org.elasticsearch.client.Client
 */
public interface ClientManager extends ClientProvider, AutoCloseable {
    /**
     * Narrows AutoCloseable.close() so that it throws no checked exception.
     */
    @Override
    void close();
}
