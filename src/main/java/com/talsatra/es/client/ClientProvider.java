/*
 * Supplies the Elasticsearch Client that callers send requests through.
 */
package com.talsatra.es.client;

import org.elasticsearch.client.Client;

public interface ClientProvider {
    Client get();
}
