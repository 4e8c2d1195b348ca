package com.talsatra.es;

import com.google.common.base.Strings;

import java.util.Map;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.index.store.IndexStoreModule;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * Builds an in-JVM elasticsearch node. Instances are created only through withFilesystemStorage.
 */
public final class LocalNodeBuilder {
	private static final String INDEX_STORE_TYPE = "index.store.type";
	private static final String PATH_DATA = "path.data";
	private static final String PATH_LOGS = "path.logs";

	private final NodeBuilder nodeBuilder;
	private final ImmutableSettings.Builder settingsBuilder;
	
	private LocalNodeBuilder() {
		nodeBuilder = NodeBuilder.nodeBuilder();
		// Defaults: no gateway, no multicast, no HTTP, one shard and no replicas per index, no
		// dynamic mapping and no automatic index creation. Indexes and mappings must therefore be
		// created explicitly.
		settingsBuilder = ImmutableSettings.settingsBuilder()
			.put("gateway.type", "none")
			.put("discovery.zen.ping.multicast.enabled", false)
			.put("http.enabled", false)
			.put("index.number_of_shards", 1)
			.put("index.number_of_replicas", 0) // default to rf = 1
			.put("index.mapper.dynamic", false)
			.put("action.auto_create_index", false)
			.put("threadpool.bulk.queue_size", 500)
			.put("client.transport.ping_timeout", "20s");
	}

	/**
	 * Retrieve local node builder configured to use filesystem storage.
	 *
	 * @param baseDirPath base directory path, cannot be {@code null}
	 * @return local node builder with sensible default settings to be used with filesystem storage only
	 */
	public static LocalNodeBuilder withFilesystemStorage(String baseDirPath) {
		// Storage type and paths are set first, so later calls on the returned builder can still
		// override the data and logs paths.
		LocalNodeBuilder b = new LocalNodeBuilder().filesystemStorage().baseDir(baseDirPath);
		NameGenerator ng = new NameGenerator("FS Local Node ");
		String name = ng.getRandomNodeName();
		// A random cluster and node name, e.g. "FS Local Node 3FA0C91B", keeps separate local
		// nodes in one JVM out of each other's cluster.
		b.settingsBuilder().put("cluster.name", name).put("node.name", name);
		return b;
	}

	/**
	 * Use filesystem storage for indices.
	 *
	 * @return self
	 */
	private LocalNodeBuilder filesystemStorage() {
		settingsBuilder.put(INDEX_STORE_TYPE, IndexStoreModule.Type.FS);
		return this;
	}

	/**
	 * Provide storage base directory used for data and logs.
	 * @param dirPath path to base directory, cannot be {@code null}
	 *
	 * @return self
	 */
	private LocalNodeBuilder baseDir(String dirPath) {
		// Joined with "/", so "/tmp/es" gives "/tmp/es/data" and "/tmp/es/logs".
		dataDir(dirPath + "/data");
		logsDir(dirPath + "/logs");
		return this;
	}

	/**
	 * Provides data directory used for storing indices.
	 *
	 * @param dirPath path to data directory, cannot be {@code null}
	 * @return self
	 */
	public LocalNodeBuilder dataDir(String dirPath) {
		settingsBuilder.put(PATH_DATA, dirPath);
		return this;
	}

	/**
	 * Provides logs directory used for storing node logs.
	 *
	 * @param dirPath path to logs directory, cannot be {@code null}
	 * @return self
	 */
	public LocalNodeBuilder logsDir(String dirPath) {
		settingsBuilder.put(PATH_LOGS, dirPath);
		return this;
	}

	/**
	 * Allows custom settings to be passed to this client.
	 * @return settings builder
	 */
	public ImmutableSettings.Builder settingsBuilder() {
		return settingsBuilder;
	}

	/**
	 * Merge given settings to this configuration.
	 * If a setting already exists, it will be overridden.
	 * @param settings settings to override current
	 * @return self
	 */
	public LocalNodeBuilder settings(Map<String, String> settings) {
		// Later puts win, including over the defaults and the random cluster and node names.
		settingsBuilder.put(settings);
		return this;
	}

	/**
	 * Build data node instance.
	 *
	 * @return ES node
	 */
	public Node build() {
		// fail fast if something was not configured properly
		if (Strings.isNullOrEmpty(settingsBuilder.get(INDEX_STORE_TYPE))) {
			throw new IllegalStateException("Storage type must be configured. settings=" + settingsMap());
		} else if (Strings.isNullOrEmpty(settingsBuilder.get(PATH_DATA))) {
			throw new IllegalStateException("Data folder must be configured. settings=" + settingsMap());
		} else if (Strings.isNullOrEmpty(settingsBuilder.get(PATH_LOGS))) {
			throw new IllegalStateException("Logs folder must be configured. settings=" + settingsMap());
		}
		// local(true) keeps transport and discovery inside this JVM.
		return nodeBuilder.local(true).settings(settingsBuilder.build()).node();
	}

	private Map<String, String> settingsMap() {
		return this.settingsBuilder.internalMap();
	}
}
