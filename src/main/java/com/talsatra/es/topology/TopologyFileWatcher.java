package com.talsatra.es.topology;

import com.talsatra.dl.core.io.FileWatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Reloads the watched file on every change and passes supported topology changes to subclasses.
 * The last accepted topology is the baseline for each diff.
 */
public abstract class TopologyFileWatcher extends FileWatcher {

    private static final Logger LOG = Logger.getLogger(TopologyFileWatcher.class);

    private Topology currentTopology;

    public TopologyFileWatcher(File fileToWatch, Topology topology) {
        super(fileToWatch);
        // Rejected when null because every later change is diffed against this value.
        this.currentTopology = Preconditions.checkNotNull(topology);
    }

    /**
     * A read or parse failure is logged and dropped, and the current topology stays as it is.
     */
    protected void onChange(File file) {
        LOG.debug("Attempting a hot-reload of " + file.getName() + ".");
        Topology newTopology = null;
        try {
            newTopology = TopologyXmlLoader.getTopology(Files.toString(file, Charsets.UTF_8));
        } catch (Exception e) {
            LOG.info(file.getName() + " was changed but could not be processed for hot-reloading due to an error.", e);
        }
        if (newTopology != null) { // nothing wrong with the input
            TopologyDiff topologyDiff = TopologyDiff.topologyDiff(currentTopology, newTopology);
            // A cluster rename and unsupported changes are only logged. currentTopology is kept, so
            // the next edit is compared with the last accepted topology, not with this one.
            if (topologyDiff.isClusterNameDifferent() || !topologyDiff.isSupportedChange()) {
                if (topologyDiff.isClusterNameDifferent()) {
                    LOG.info("The cluster name may not be changed. The search server topology configuration will not be hot-reloaded.");
                } else if (topologyDiff.noChangeMade()) {
                    LOG.debug(file.getName() + " was changed, but the specified search server topology configuration is the same.");
                } else if (topologyDiff.oneNodeReplaced() && newTopology.getNodes().size() == 1) {
                    LOG.info("Replacing the only node in a single node cluster is not supported.");
                } else { // multiple nodes changed or added/deleted
                    LOG.info("You may only hot-reload the search server topology configuration if adding, removing, or replacing a single node.");
                }
            } else {
                LOG.info(file.getName() + " adds the following nodes to the search server topology configuration: " + topologyDiff.getAddedNodes());
                LOG.info(file.getName() + " removes the following nodes from the search server topology configuration: " + topologyDiff.getRemovedNodes());
                try {
                    onTopologyChange(newTopology, topologyDiff);
                    // Assigned only after the callback returns normally. If the update throws, the
                    // old topology remains the baseline for the next file change.
                    currentTopology = newTopology;
                } catch (Exception e) {
                    LOG.error("Error updating search server topology.", e);
                }

            }
            LOG.debug("Continuing to watch for changes to " + file.getName() + ".");
        }
    }

    /***
     * callback that will be invoked when a topology change has occurred.
     * @param newTopology that is detected
     * @param topologyDiff describing the changes that are occurring between oldTopology and newTopology
     */
    protected abstract void onTopologyChange(Topology newTopology, TopologyDiff topologyDiff);

}
