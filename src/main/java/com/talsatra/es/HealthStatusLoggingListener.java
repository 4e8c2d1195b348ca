/*
 * Logs Elasticsearch cluster health as the cluster state changes. The constructor and
 * clusterChanged both pass a ClusterState to logStateChange. That method builds a
 * ClusterHealthResponse over all open indices and compares its status and relocating-shard count
 * with the values kept from the last change. When either differs it logs a change summary at INFO.
 * Otherwise it logs the plain cluster information at DEBUG. The two last-seen fields are the only
 * state kept between calls.
 */
package com.talsatra.es;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.common.Strings;
import org.elasticsearch.indices.IndexMissingException;

/**
 * Binds listener to elasticsearch cluster and prints cluster state changes,
 * mainly {@link ClusterHealthStatus}.
 */
public class HealthStatusLoggingListener implements ClusterStateListener {
	private static final Logger LOG = Logger.getLogger(HealthStatusLoggingListener.class);

	private static final String HEALTH_CHANGED_FORMAT = "Cluster health changed for [cluster name=%s]. ";
	private static final String STATUS_CHANGED_FORMAT = "Status changed from [%s] to [%s]. ";
	private static final String RELOCATING_SHARDS_CHANGED_FORMAT = "Relocating shards changed from [%s] to [%s]. ";

	private static final String CLUSTER_INFO_FORMAT =
		"Current cluster information: [status=%s], [timed out=%s], [nodes=%s], [data nodes=%s], " +
		"[active primary shards=%s], [active shards=%s], [relocating shards=%s], [initializing shards=%s], [unassigned shards=%s]";

	/**
	 * Starts as null, so the first status seen counts as a change and is reported as changing from
	 * "none".
	 */
	private ClusterHealthStatus lastClusterHealthStatus;
	/**
	 * Starts at 0, so a start state with no relocating shards adds no relocation line to the first
	 * message.
	 */
	private int lastRelocatingShardsCount = 0;

	/**
	 * Constructs listener and logs start state with
	 * {@code INFO} if last state had changed from previous.
	 * @param startState cluster state when listener was started, cannot be {@code null}
	 */
	public HealthStatusLoggingListener(ClusterState startState) {
		logStateChange(startState);
	}

	@Override
	public void clusterChanged(ClusterChangedEvent event) {
		logStateChange(event.state());
	}

	private void logStateChange(ClusterState clusterState) {
		// When INFO is off, nothing is computed and the last-seen fields are left unchanged. Later
		// comparisons are then made against whatever was stored before.
		if (!LOG.isInfoEnabled()) {
			return;
		}
		ClusterName clusterName = clusterState.getClusterName();
		ClusterHealthResponse chr = createClusterHealthResponse(clusterState, clusterName);

		boolean statusChanged = chr.getStatus() != lastClusterHealthStatus;
		boolean relocatingShardsCountChanged = chr.getRelocatingShards() != lastRelocatingShardsCount;

		// DEBUG output appears only when nothing changed. A change is logged once, at INFO, with
		// the same cluster information appended.
		if (!(statusChanged || relocatingShardsCountChanged) && LOG.isDebugEnabled()) {
			LOG.debug(formatClusterInfo(chr));
		} else if (statusChanged || relocatingShardsCountChanged) {
			StringBuilder sb = new StringBuilder(200);
			sb.append(String.format(HEALTH_CHANGED_FORMAT, clusterName.value()));
			if (statusChanged) {
				sb.append(String.format(STATUS_CHANGED_FORMAT, lastClusterHealthStatus == null ? "none" : lastClusterHealthStatus, chr.getStatus()));
				// The stored values are updated only inside their own changed branch. For example,
				// if status goes GREEN to YELLOW while relocating stays 0, the message gets only
				// the status line, and lastRelocatingShardsCount stays 0.
				this.lastClusterHealthStatus = chr.getStatus();
			}
			if (relocatingShardsCountChanged) {
				sb.append(String.format(RELOCATING_SHARDS_CHANGED_FORMAT, lastRelocatingShardsCount, chr.getRelocatingShards()));
				lastRelocatingShardsCount = chr.getRelocatingShards();
			}
			sb.append(formatClusterInfo(chr));
			LOG.info(sb.toString());
		}
	}

	private String formatClusterInfo(ClusterHealthResponse chr) {
		return String.format(CLUSTER_INFO_FORMAT,
			chr.getStatus(),
			chr.isTimedOut(),
			chr.getNumberOfNodes(),
			chr.getNumberOfDataNodes(),
			chr.getActivePrimaryShards(),
			chr.getActiveShards(),
			chr.getRelocatingShards(),
			chr.getInitializingShards(),
			chr.getUnassignedShards());
	}

	private ClusterHealthResponse createClusterHealthResponse(ClusterState clusterState, ClusterName clusterName) {
		String[] concreteIndices;
		try {
			// strictExpandOpen expands "_all" to the open indices only. Closed indices do not
			// count toward health.
			concreteIndices = clusterState.metaData().concreteIndices(IndicesOptions.strictExpandOpen(), new String[] {"_all"});
		} catch (IndexMissingException e) {
			// no open index exists yet, so report the cluster as red
			return new ClusterHealthResponse(clusterName.value(), Strings.EMPTY_ARRAY, clusterState) {
				// This override makes the status RED whatever the response would compute for an
				// empty index list.
				@Override
				public ClusterHealthStatus getStatus() {
					return ClusterHealthStatus.RED;
				}
			};
		}
		return new ClusterHealthResponse(clusterName.value(), concreteIndices, clusterState);
	}
}
