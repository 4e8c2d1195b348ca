/*
 * Decides when the watched properties file must be reloaded, going by the file's modification
 * time, and logs deletions and reloads. A missing file counts as changed on every check, but the
 * deletion is logged only once. getFile resolves the file from the configuration's URL when it has
 * one, and from its plain file setting otherwise.
 */
package com.talsatra.es.bootstrap.config;

import java.io.File;
import java.net.URL;

import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.log4j.Logger;

class LoggingFileChangedReloadingStrategy extends FileChangedReloadingStrategy {
    private static final Logger LOG = Logger.getLogger(LoggingFileChangedReloadingStrategy.class);

    @Override
    protected boolean hasChanged() {
        File file = getFile();
        if (file != null && file.exists()) {
            long lastModifiedFromFile = file.lastModified();
            // Reload only when the file is newer than the recorded time; an unchanged timestamp
            // gives false.
            return lastModifiedFromFile > lastModified;
        }

        // If the file has been deleted, remember this fact so we don't loop repeatedly
        if (lastModified != 0) {
            // Zeroing the recorded time makes the deletion log fire once, and lets any positive
            // modification time of a recreated file count as newer.
            lastModified = 0;
            LOG.info("Config " + configuration.getFileName() + " was deleted; default settings will be used.");
        }
        // A missing or unresolvable file is always reported as changed.
        return true;
    }

    @Override
    public boolean reloadingRequired() {
        boolean reloadingRequired = super.reloadingRequired();
        if (reloadingRequired) {
            File file = getFile();
            if (file != null && file.exists()) {
                // Logs only when the file exists, so the reload requested for a deleted file stays
                // quiet.
                LOG.info("Reloading " + configuration.getFileName());
            }
        }

        return reloadingRequired;
    }

    @Override
    protected File getFile() {
        URL sourceURL = configuration.getURL();
        if (sourceURL == null) {
            return configuration.getFile();
        } else {
            File file = super.getFile();
            if (file == null) {
                // When super.getFile() cannot map the URL to a file, the URL's path alone is
                // retried as a file: URL.
                try {
                    // Retry with the URL's path as a plain file URL
                    return ConfigurationUtils.fileFromURL(new URL("file:" + sourceURL.getPath()));
                } catch (Exception e) {
                    // Fall through and return null so that default settings are used.
                }
            } else {
                return file;
            }
        }
        return null;
    }
}
