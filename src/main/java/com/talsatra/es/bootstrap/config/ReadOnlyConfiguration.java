/*
 * Wraps another configuration so that code holding this view can read the wrapped keys but can
 * change nothing through it. Each query method forwards to the wrapped instance and returns its
 * result. Each write path ends in an UnsupportedOperationException.
 */
package com.talsatra.es.bootstrap.config;

import com.google.common.base.Preconditions;

import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * A read-only view of another configuration. Every read goes to the wrapped configuration, so its
 * reloads show through; every write throws UnsupportedOperationException.
 */
public class ReadOnlyConfiguration extends AbstractConfiguration {
    private final Configuration configuration;

    public ReadOnlyConfiguration(Configuration configuration) {
        // A null configuration fails here with NullPointerException, so later forwarding calls
        // never meet a null.
        this.configuration = Preconditions.checkNotNull(configuration);
    }

    @Override
    public Object getProperty(String key) {
        return configuration.getProperty(key);
    }

    @Override
    public boolean containsKey(String key) {
        return configuration.containsKey(key);
    }

    @Override
    public boolean isEmpty() {
        return configuration.isEmpty();
    }

    @Override
    public Iterator<String> getKeys() {
        return configuration.getKeys();
    }

    /**
     * The base class's add operations reach this hook, so adding or setting a value through the
     * view throws.
     */
    @Override
    protected void addPropertyDirect(String key, Object value) {
        throw new UnsupportedOperationException("The configuration is read-only.");
    }

    /**
     * The base class's single-key clear reaches this hook, so clearing one property also throws.
     */
    @Override
    protected void clearPropertyDirect(String key) {
        throw new UnsupportedOperationException("The configuration is read-only.");
    }

    /**
     * Overridden as well, so clearing the whole view throws and the wrapped configuration keeps
     * its keys.
     */
    @Override
    public void clear() {
        throw new UnsupportedOperationException("The configuration is read-only.");
    }
}
