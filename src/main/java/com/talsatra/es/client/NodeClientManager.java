/*
 * Hands out the client of a given non-null node. close leaves the node and its client untouched.
 */
package com.talsatra.es.client;

import com.google.common.base.Preconditions;

import org.elasticsearch.client.Client;
import org.elasticsearch.node.Node;

public class NodeClientManager implements ClientManager {
    private final Node node;

    public NodeClientManager(Node node) {
        this.node = Preconditions.checkNotNull(node);
    }

    @Override
    public Client get() {
        return node.client();
    }

    @Override
    public void close() { }
}
