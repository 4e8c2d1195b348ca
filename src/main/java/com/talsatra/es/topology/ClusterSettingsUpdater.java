package com.talsatra.es.topology;

import com.talsatra.es.NameGenerator;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.discovery.MasterNotDiscoveredException;
import org.elasticsearch.indices.IndexMissingException;
import org.elasticsearch.node.internal.InternalNode;

/**
 * The class provides a way to update Elasticsearch cluster settings. Given an InternalNode, the
 * updateClusterSettings method will update the following cluster settings:
 * cluster.routing.allocation.exclude._name, index.number_of_replicas, and
 * discovery.zen.minimum_master_nodes.
 */
public final class ClusterSettingsUpdater {
    private static final Logger LOG = Logger.getLogger(ClusterSettingsUpdater.class);

    private static final NameGenerator NAME_GENERATOR = new NameGenerator("Node ");
    
    private ClusterSettingsUpdater() {}
    
    /**
     * Tries to update the Elasticsearch cluster's settings so that it matches the state of Topology t. The
     * InternalNode is used to get a client. It first waits until the cluster's status is yellow, then
     * updates the cluster's list of nodes to be excluded, the number of replicas and the minimum number
     * of master nodes.
     *
     * @param node A node with a client that will be used to update cluster settings
     * @param t The topology from which cluster settings should be derived and then applied
     * @return a future that is true if the settings updates were attempted and false if not
     */
    public static Future<Boolean> updateClusterSettings(final InternalNode node, final Topology t) {
        // One replica on every other node; a majority of the nodes forms the master quorum.
        final int numberOfReplicas = t.getNodes().size() - 1;
        // Example: 3 topology nodes give 2 replicas and a quorum of 2. 4 nodes give 3 and 3. 1
        // node gives 0 and 1.
        final int minMasterNodes = t.getNodes().size() / 2 + 1;

        // Update cluster settings asynchronously so the caller is not blocked.
        final ExecutorService es = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final Thread t = new Thread(r);
                // Named after this class so the worker can be identified in thread dumps.
                t.setName("Talsatra - " + ClusterSettingsUpdater.class.getSimpleName());
                return t;
            }
        });

        // The future is false when the node closes before yellow, the health check fails, or the
        // exclude update fails. It is true once both later updates were attempted, whatever their
        // results.
        final Future<Boolean> future = es.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Wait until cluster health is at yellow or above before doing settings updates
                if (clusterReadyForSettingsUpdates(node)) {
                    // Update the cluster's excluded nodes setting to exclude those not in the topology and 
                    // abort the rest of settings updates on failure.
                    if (!excludeNonTopologyNodes(node, t)) {
                        LOG.warn("Because the list of excluded nodes could not be updated, the rest of the "
                                + "settings updates will not be attempted.");
                        return false;
                    }

                    // Update number of replicas and minimum number of master nodes.
                    updateNumberOfReplicas(node, numberOfReplicas);
                    updateMinimumMasterNodes(node, minMasterNodes);

                    return true;
                }
                return false;
            }
        });
        es.shutdown(); // accepts no new tasks; the submitted one still runs

        return future;
    }

    /**
     * Blocks until the cluster has a status of yellow or the node has been closed, checking the
     * health with a short timeout on each attempt.
     *
     * @param node   The InternalNode that will be used for retrieving Elasticsearch
     *               cluster's health
     * @return       Whether or not the caller should continue and try to update cluster settings
     */
    private static boolean clusterReadyForSettingsUpdates(final InternalNode node) {
        ClusterHealthResponse chr = null;

        // A timed-out response or a missing master keeps the loop condition true. It retries until
        // the cluster reaches yellow or the node closes.
        while ((chr == null || chr.isTimedOut()) && !node.isClosed()) {
            LOG.debug("Waiting for yellow status on node to update number of replicas and minimum number " +
                    "of master nodes.");

            try {
                // Also requires zero relocating shards, so a rebalance in progress keeps the loop
                // waiting.
                chr = node.client()
                        .admin().cluster()
                        .prepareHealth()
                        .setTimeout("1s") // short so that a closed node is noticed in a timely manner
                        .setWaitForRelocatingShards(0)
                        .setWaitForYellowStatus()
                        .get();
            } catch (MasterNotDiscoveredException e) {
                LOG.debug("Could not update cluster settings because no master node is present. This is "
                        + "expected if a cluster is just starting up.");
            } catch (Exception e) {
                LOG.warn("An error occurred while waiting for yellow cluster status.", e);

                // Stop the settings updates on an unexpected error
                return false;
            }
        }
        // Even after a successful check, a node closed meanwhile yields false.
        return !node.isClosed();
    }

    /**
     * Update the Elasticsearch cluster's setting for cluster.routing.allocation.exclude._name to exclude
     * all non-topology nodes. Exclude means that either no shards will be placed on those non-topology
     * nodes or shards will be relocated off of them if necessary.
     *
     * @param node The InternalNode whose client will be used for updating settings
     * @param t The topology from which non-topology nodes will be derived
     * @return whether or not the update succeeded
     */
    private static boolean excludeNonTopologyNodes(final InternalNode node, final Topology t) {
        // Translate the topology's host-and-ports to expected node names.
        // The exclude list must be comma-delimited.

        final Joiner joiner = Joiner.on(',');
        // These are the names the topology's nodes are expected to have. A running node whose name
        // matches none of them is excluded, even this node if its own name differs.
        final Set<String> nodeNames = Sets.newHashSet();
        for (final HostAndPort nodeHap : t.getNodes()) {
            nodeNames.add(NAME_GENERATOR.getNetworkAddressNodeName(nodeHap));
        }

        // Only nodes currently in the cluster are listed, so departed nodes drop out of the
        // exclude list.
        final NodeInfo[] nodeInfos;
        try {
            nodeInfos = node.client()
                    .admin().cluster().prepareNodesInfo().get().getNodes();
        } catch (Exception e) {
            LOG.warn("An error occurred while attempting to update the list of excluded nodes.", e);
            return false;
        }
        final Set<String> excludedNodes = Sets.newHashSet();
        for (final NodeInfo nodeInfo : nodeInfos) {
            if (!nodeNames.contains(nodeInfo.getNode().getName())) {
                excludedNodes.add(nodeInfo.getNode().getName());
            }
        }

        // It will wipe out whatever the cluster has and set it to whatever we pass in,
        // so it isn't just additive or appending.
        final String excludedNodeNames = joiner.join(excludedNodes);
        // Example: topology {A, B} with cluster nodes A, B, C sets "C". Once C has left, the empty
        // string clears all exclusions. HashSet iteration leaves the name order in the string
        // unspecified.
        final Map<String, Object> clusterSettings = ImmutableMap.<String, Object>of(
                "cluster.routing.allocation.exclude._name", excludedNodeNames);

        try {
            // Transient settings do not survive a full cluster restart.
            final ClusterUpdateSettingsResponse resp = node.client().admin()
                    .cluster().prepareUpdateSettings()
                    .setTransientSettings(clusterSettings)
                    .get();

            if (!resp.isAcknowledged()) {
                LOG.warn("Failed to update cluster.routing.allocation.exclude on the Elasticsearch cluster.");
                return false;
            } else if (!excludedNodeNames.equals("")) {
                // Don't log anything related to exclusion if nothing is being excluded
                LOG.info("Updated cluster.routing.allocation.exclude to exclude these nodes from the " +
                        "cluster: [" + excludedNodeNames + "].");
            }
        } catch (MasterNotDiscoveredException e) {
            LOG.warn("Could not update the list of excluded nodes because no master node is present.", e);
            return false;
        } catch (Exception e) {
            LOG.warn("An error occurred while attempting to update the list of excluded nodes.", e);
            return false;
        }
        return true;
    }

    /**
     * Update the Elasticsearch cluster's index.number_of_replicas setting on all indices to the
     * supplied value.
     *
     * @param node              The InternalNode whose client will be used for updating settings
     * @param numberOfReplicas  The desired value of number_of_replicas for every index
     * @return whether or not the update succeeded
     */
    private static boolean updateNumberOfReplicas(final InternalNode node, final int numberOfReplicas) {
        // No index names are given, so every existing index is updated. Indices created afterwards
        // are not affected by this call.
        final Map<String, Object> indexSettings = ImmutableMap.<String, Object>of(
                "index.number_of_replicas", numberOfReplicas);

        try {
            final UpdateSettingsResponse resp = node.client().admin()
                      .indices().prepareUpdateSettings()
                      .setSettings(indexSettings).get();

            if (!resp.isAcknowledged()) {
                LOG.warn("Failed to update number_of_replicas on the Elasticsearch cluster.");
                return false;
            }
            LOG.info("Updated replica count on all indices to " + numberOfReplicas);
        } catch (IndexMissingException e) {
            // No indices exist, so there is nothing to update.
            LOG.debug("No indices are present in the cluster, so number_of_replicas could not be updated.");
            return false;
        } catch (MasterNotDiscoveredException e) {
            LOG.warn("Could not update number_of_replicas because no master node is present.", e);
            return false;
        } catch (Exception e) {
            LOG.warn("An error occurred while attempting to update number_of_replicas.", e);
            return false;
        }
        return true;
    }

    /**
     * Update the cluster setting discovery.zen.minimum_master_nodes to the supplied value. The setting
     * defines how many master eligible nodes need to be present to elect a master node.
     *
     * @param  node             The InternalNode whose client will be used for updating minimum_master_nodes
     * @param  minMasterNodes   The desired quorum size
     * @return true if the cluster confirms it updated minimum_master_nodes to the supplied value
     */
    public static boolean updateMinimumMasterNodes(final InternalNode node, final int minMasterNodes) {
        final Map<String, Object> clusterSettings = ImmutableMap.<String, Object>of(
                "discovery.zen.minimum_master_nodes", minMasterNodes);

        try {
            final ClusterUpdateSettingsResponse resp = node.client().admin()
                    .cluster().prepareUpdateSettings()
                    .setTransientSettings(clusterSettings)
                    .get();

            if (!resp.isAcknowledged()) {
                LOG.warn("Failed to update minimum_master_nodes on the Elasticsearch cluster.");
                return false;
            } else {
                LOG.info("Updated discovery.zen.minimum_master_nodes to " + minMasterNodes);
            }
        } catch (MasterNotDiscoveredException e) {
            LOG.warn("Could not update min_master_nodes because no master node is present.", e);
            return false;
        } catch (Exception e) {
            LOG.warn("An error occurred while attempting to update minimum_master_nodes.", e);
            return false;
        }
        return true;
    }
}
