package com.talsatra.es.bootstrap.config;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SubsetConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Base class for components that read values from configuration settings.
 *
 * The configuration file is optional: when it cannot be loaded, the failure is only logged
 * and default settings are used.
 */
public abstract class BaseConfiguration {
    private static final Logger LOG = Logger.getLogger(BaseConfiguration.class);

    private static final String DELIMITER = ".";

    private final String configPrefix;
    private final long reloadCheckMs;
    private final String configFileName;

    /**
     * Reads configuration parameters from the default configuration
     * file and will reload them if the file changes.
     *
     * @param configPrefix  The prefix that will be used for reading config properties
     */
    protected BaseConfiguration(String configPrefix) {
        // Checks the file for changes no more often than every 60000 ms and reads
        // custom.properties.
        this(configPrefix, TimeUnit.SECONDS.toMillis(60), "custom.properties");
    }

    /**
     * Adds data from given file to a composite configuration and arranges for the file to be
     * watched for subsequent reloads.
     *
     * @param configPrefix                   the prefix that will be used for reading config properties
     * @param reloadCheckMs                  number of ms after which the config specified
     *                                       by configFileName should be checked for changes. Optional.
     *                                       Default is 60 seconds
     * @param configFileName                 filename of configuration file. Optional. Default is 
     *                                       custom.properties
     */
    @VisibleForTesting
    protected BaseConfiguration(String configPrefix, long reloadCheckMs, String configFileName) {
        this.configPrefix = configPrefix;
        this.reloadCheckMs = reloadCheckMs;
        this.configFileName = configFileName;

        CompositeConfiguration config = new CompositeConfiguration();
        loadConfigFile(config);
        configuration = new ReadOnlyConfiguration(config);
    }

    protected String getConfigPrefix() {
        return configPrefix;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[").append(configPrefix);
        sb.append("; reloadCheckMs=").append(reloadCheckMs);
        sb.append("]");
        return sb.toString();
    }

    /**
     * The reloading strategy is attached whether or not this first load succeeded.
     */
    private void loadConfigFile(CompositeConfiguration fullConfig) {
        PropertiesConfiguration fileConfig = new PropertiesConfiguration();
        fileConfig.setFileName(configFileName);

        try {
            fileConfig.load();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Loaded " + configFileName + " (reloadCheckMs=" + reloadCheckMs + ")");
            }
        } catch (ConfigurationException e) {
            if (LOG.isDebugEnabled()) {
                String msg = "Optional config " + configFileName + " is not present; default settings will be used.";
                LOG.debug(msg + " " + e.toString());
            }
        }

        LoggingFileChangedReloadingStrategy reloadingStrategy = new LoggingFileChangedReloadingStrategy();
        reloadingStrategy.setRefreshDelay(reloadCheckMs);
        fileConfig.setReloadingStrategy(reloadingStrategy);
        // With no error listeners left, errors raised during later reloads notify nobody.
        fileConfig.clearErrorListeners();

        // Only keys under configPrefix are visible, with the prefix and a dot removed. For prefix
        // conf.search-server.http.auth, key "salt" reads conf.search-server.http.auth.salt.
        fullConfig.addConfiguration(new SubsetConfiguration(fileConfig, configPrefix, DELIMITER));
    }

    private Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Assigned once in the constructor. All getters read through it on every call rather than
     * caching values.
     */
    final private Configuration configuration;

    protected String getString(String key) {
        return getString(key, null);
    }

    protected String getString(String key, String defaultValue) {
        return getConfiguration().getString(key, defaultValue);
    }

    protected int getInt(String key, int defaultValue) {
        return getConfiguration().getInt(key, defaultValue);
    }

    protected long getLong(String key, long defaultValue) {
        return getConfiguration().getLong(key, defaultValue);
    }

    protected double getDouble(String key, double defaultValue) {
        return getConfiguration().getDouble(key, defaultValue);
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return getConfiguration().getBoolean(key, defaultValue);
    }

    /**
     * Without a default, an absent key returns the shared immutable empty list, so adding to the
     * result fails.
     */
    protected List<String> getList(String key) {
        return getList(key, Collections.<String>emptyList());
    }

    /**
     * A missing key, or one with no values, returns defaultValue itself, not a copy. Otherwise
     * each call builds a new mutable list.
     */
    protected List<String> getList(String key, List<String> defaultValue) {
        String[] values = getConfiguration().getStringArray(key);
        if (ArrayUtils.isEmpty(values)) {
            return defaultValue;
        }

        return new ArrayList<String>(Arrays.asList(values));
    }

    protected Set<String> getSet(String key) {
        return getSet(key, Collections.<String>emptySet());
    }

    /**
     * Duplicates are dropped and first-seen order is kept: values a, b, a give [a, b]. A missing
     * or empty key returns defaultValue itself.
     */
    protected Set<String> getSet(String key, Set<String> defaultValue) {
        String[] values = getConfiguration().getStringArray(key);
        if (ArrayUtils.isEmpty(values)) {
            return defaultValue;
        }

        return new LinkedHashSet<String>(Arrays.asList(values));
    }
}
