package com.talsatra.es;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.health.ClusterIndexHealth;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.client.Requests;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;

/**
 * Basic index manipulation operations.
 */
public final class IndexManager {
	private static final Logger LOG = Logger.getLogger(IndexManager.class);

	private IndexManager() {}

	/**
	 * Refresh the specified index.
	 *
	 * @param adminClient admin client, cannot be {@code null}
	 * @param indexKey    index key, cannot be {@code null}
	 * @throws IllegalStateException if the refresh failed for any shard
	 */
	public static void refreshIndex(AdminClient adminClient, String indexKey) {
		RefreshRequest req = Requests.refreshRequest(indexKey);
		// actionGet blocks until the refresh completes. Shard failures come back as counts in the
		// response, not as an exception, so they are checked here.
		RefreshResponse r = adminClient.indices().refresh(req).actionGet();
		if (r.getFailedShards() > 0) {
			throw new IllegalStateException("Refresh request failed for " + r.getFailedShards() + " shard(s). response=" + r);
		}
	}

	/**
	 * Disable background refreshes.
	 *
	 * @param adminClient admin client, cannot be {@code null}
	 * @param indexKey    index key, cannot be {@code null}
	 */
	public static void disableBackgroundRefresh(AdminClient adminClient, String indexKey) {
		// -1 disables periodic refresh. New documents then become searchable only after
		// refreshIndex.
		setBackgroundRefreshInterval(adminClient, indexKey, -1);
	}

	/**
	 * Set background refresh interval.
	 *
	 * @param adminClient       admin client, cannot be {@code null}
	 * @param indexKey          index key, cannot be {@code null}
	 * @param refreshIntervalSec timeOut duration, in seconds, that specifies how long to wait until results become visible, or {@code -1} to disable refresh
	 */
	public static void setBackgroundRefreshInterval(AdminClient adminClient, String indexKey, long refreshIntervalSec) {
		// Positive values get an "s" suffix, so 30 becomes "30s". Zero and negative values are
		// sent as bare numbers, for example "-1".
		String refreshIntervalStr = refreshIntervalSec + "";
		if (refreshIntervalSec > 0) {
			refreshIntervalStr += "s";
		}
		updateIndexSettings(adminClient, indexKey, ImmutableMap.of("index.refresh_interval", refreshIntervalStr));
	}

	/**
	 * Updates the settings of an existing index.
	 *
	 * @param adminClient admin client, cannot be {@code null}
	 * @param indexKey    index key, cannot be {@code null}
	 * @param settings    the settings for the open index, cannot be {@code null}
	 */
	public static void updateIndexSettings(AdminClient adminClient, String indexKey, Map<String, String> settings) {
		// Only the given keys are sent. An unacknowledged response is turned into an
		// IllegalStateException.
		UpdateSettingsRequest req = Requests.updateSettingsRequest(indexKey).settings(settings);
		UpdateSettingsResponse r = adminClient.indices().updateSettings(req).actionGet();
		if (!r.isAcknowledged()) {
			throw new IllegalStateException("Request to update settings for index [" + indexKey + "] was not acknowledged by all nodes." +
				" requestedSettings=" + settings + " response=" + r);
		}
	}

	/**
	 * Check index existence.
	 *
	 * @param adminClient admin client, cannot be {@code null}
	 * @param indexKey    index key, cannot be {@code null}
	 * @return index existence status: {@code true} if exists, otherwise {@code false}
	 */
	public static boolean existsIndex(AdminClient adminClient, String indexKey) {
		IndicesExistsRequest req = Requests.indicesExistsRequest(indexKey);
		return adminClient.indices().exists(req).actionGet().isExists();
	}

	/**
	 * Create index with given number of shards.
	 *
	 * @param adminClient         admin client, cannot be {@code null}
	 * @param indexKey            index key, cannot be {@code null}
	 * @param numberOfShards      number of shards
	 */
	public static void createIndex(AdminClient adminClient, String indexKey, int numberOfShards) {
		// Zero or negative shard counts are rejected before any request is sent.
		Preconditions.checkArgument(numberOfShards > 0, "You must supply a positive number of shards. %s was given.", numberOfShards);
		// Only the shard count is set here. Replicas and other index settings come from node
		// defaults, such as index.number_of_replicas 0 in LocalNodeBuilder.
		Settings settings =
			ImmutableSettings.settingsBuilder()
				.put("number_of_shards", numberOfShards)
				.build();

		CreateIndexResponse cr = adminClient.indices()
				.prepareCreate(indexKey)
				.setSettings(settings)
				.get();

		if (!cr.isAcknowledged()) {
			throw new IllegalStateException("Create index [" + indexKey + "] request was not acknowledged by all nodes." +
				" response=" + cr);
		}

		// Make sure there is at least a single shard "available" before we proceed.
		ClusterHealthRequest waitForActiveShardRequest = new ClusterHealthRequest(indexKey).waitForActiveShards(1);
		// Blocks until one shard is active or the health request times out. A timeout is reported
		// in the response, not thrown, hence the isTimedOut check.
		ClusterHealthResponse hr = adminClient.cluster().health(waitForActiveShardRequest).actionGet();
		if (hr.isTimedOut()) {
			throw new IllegalStateException("Waiting for active shards for index [" + indexKey + "] timed out." +
				" response=" + hr);
		} else if (LOG.isInfoEnabled()) {
			// Used only for logging. The per-index health map is keyed by the index name.
			ClusterIndexHealth cih = hr.getIndices().get(indexKey);
			LOG.info("Created index [" + indexKey + "] with shards/replicas [" + cih.getNumberOfShards() + "]/[" + cih.getNumberOfReplicas() + "]");
		}
	}

	/**
	 * Delete single index.
	 *
	 * @param adminClient admin client, cannot be {@code null}
	 * @param indexKey    index key, cannot be {@code null}
	 */
	public static void deleteIndex(AdminClient adminClient, String indexKey) {
		// No existence check here; deleteIndexIfExists does that first.
		DeleteIndexResponse dr = adminClient.indices()
				.prepareDelete(indexKey)
				.get();

		if (!dr.isAcknowledged()) {
			throw new IllegalStateException("Delete index request was not acknowledged by all nodes: " + dr);
		}
	}

	/**
	 * Delete single index if it exists.
	 *
	 * @param adminClient admin client, cannot be {@code null}
	 * @param indexKey    index key, cannot be {@code null}
	 */
	public static void deleteIndexIfExists(AdminClient adminClient, String indexKey) {
		// The existence check and the delete are two separate requests, and nothing holds the
		// index between them.
		if (existsIndex(adminClient, indexKey)) {
			deleteIndex(adminClient, indexKey);
		}
	}

	/**
	 * Get {@link IndexMetaData} for given index.
	 *
	 * @param adminClient admin client, cannot be {@code null}
	 * @param indexKey    index key, cannot be {@code null}
	 * @return index meta data
	 * @throws IllegalStateException if meta data cannot be retrieved for the given index
	 */
	public static IndexMetaData getIndexMetaData(AdminClient adminClient, String indexKey) {
		// Requests only this index's metadata. If the returned state has none for it, the null
		// check below throws.
		ClusterStateResponse csr = adminClient.cluster().prepareState().setIndices(indexKey).setMetaData(true).execute().actionGet();
		ClusterState cs = csr.getState();
		IndexMetaData imd = cs.getMetaData().index(indexKey);
		if (imd == null) {
			throw new IllegalStateException("Unable to retrieve index metadata for [" + indexKey + "] using client [" + adminClient + "]");
		}
		return imd;
	}

}
