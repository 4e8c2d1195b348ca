package com.talsatra.es;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.hppc.cursors.ObjectObjectCursor;

/**
 * Basic mapping manipulation operations.
 */
public final class MappingManager {

	private MappingManager() {}

	/**
	 * Put mappings for given index and type keys.
	 *
	 * @param adminClient      admin client
	 * @param indexKey         index key
	 * @param typeKeyToMapping map of type keys to respective mappings
	 */
	public static void putMappings(AdminClient adminClient, String indexKey, Map<String, Map<String, Object>> typeKeyToMapping) {
		if (typeKeyToMapping.isEmpty()) {
			return;
		}
		// Each type gets its own blocking request. A failure throws and leaves the earlier types
		// already applied.
		for (Map.Entry<String, Map<String, Object>> entry : typeKeyToMapping.entrySet()) {
			String typeKey = entry.getKey();
			Map<String, Object> mapping = entry.getValue();
			putMapping(adminClient, indexKey, typeKey, mapping);
		}
	}

	/**
	 * Put / update mapping for the specified index and type.
	 *
	 * @param adminClient admin client, cannot be {@code null}
	 * @param indexKey    index key, cannot be {@code null}
	 * @param typeKey     type key, cannot be {@code null}
	 * @param mapping     complete mapping for the given type, cannot be {@code null}
	 */
	public static void putMapping(AdminClient adminClient, String indexKey, String typeKey, Map<String, Object> mapping) {
		IndicesAdminClient iac = adminClient.indices();
		PutMappingRequestBuilder b = iac.preparePutMapping(indexKey);
		b.setIndices(indexKey);
		b.setType(typeKey);
		// The given map is sent as the type's whole mapping source.
		b.setSource(mapping);
		b.get(); // wait for outcome, throws exception if failure
	}

	/**
	 * Put mappings for all given types to the specified index.
	 *
	 * @param adminClient       admin client, cannot be {@code null}
	 * @param indexKey          index key, cannot be {@code null}
	 * @param typeKeyToMapping mappings to apply
	 */
	public static void putMappingMetaDatas(AdminClient adminClient, String indexKey, Map<String, MappingMetaData> typeKeyToMapping) {
		// Copied into an ImmutableOpenMap so both overloads share one loop.
		ImmutableOpenMap<String, MappingMetaData> convertedMap = ImmutableOpenMap.<String, MappingMetaData>builder().putAll(typeKeyToMapping).build();
		putMappingMetaDatas(adminClient, indexKey, convertedMap);
	}

	public static void putMappingMetaDatas(AdminClient adminClient, String indexKey, ImmutableOpenMap<String, MappingMetaData> typeKeyToMapping) {
		if (typeKeyToMapping.isEmpty()) {
			return;
		}
		IndicesAdminClient iac = adminClient.indices();

		// Put each mapping with its own request
		for (ObjectObjectCursor<String, MappingMetaData> type : typeKeyToMapping) {
			PutMappingRequestBuilder b = iac.preparePutMapping(indexKey);
			b.setIndices(indexKey);
			b.setType(type.key);
			MappingMetaData m = type.value;

			// Wrap the mapping source under its type key
			Map<String, Object> mappingSource = Maps.newLinkedHashMap();
			try {
				// sourceAsMap gives the mapping without its type key. Wrapping restores {type:
				// {...}} as the request source.
				mappingSource.put(type.key, m.sourceAsMap());
			} catch (IOException e) {
				throw new IllegalStateException("Could not parse MappingMetaData: " + m.source(), e);
			}

			b.setSource(mappingSource);
			// Blocks until done. A failure throws and leaves the earlier types applied.
			b.get();
		}
	}

	/**
	 * Returns null when the index has no mapping for the type. Throws IllegalStateException when
	 * the index metadata is missing.
	 */
	public static MappingMetaData getMapping(AdminClient adminClient, String indexKey, String typeKey) {
		IndexMetaData imd = IndexManager.getIndexMetaData(adminClient, indexKey);
		return imd.mapping(typeKey);
	}

	public static Map<String, MappingMetaData> getMappings(AdminClient adminClient, String indexKey, Set<String> typeKeys) {
		Map<String, MappingMetaData> typeKeyToMapping = Maps.newLinkedHashMap();
		// A null or empty set returns an empty map without contacting the cluster.
		if (typeKeys == null || typeKeys.isEmpty()) {
			return typeKeyToMapping;
		}
		IndexMetaData imd = IndexManager.getIndexMetaData(adminClient, indexKey);
		for (String typeKey : typeKeys) {
			MappingMetaData mmd = imd.mapping(typeKey);
			// Types without a mapping are left out, so the result can be smaller than typeKeys.
			// Entries follow the set's iteration order.
			if (mmd != null) {
				typeKeyToMapping.put(typeKey, mmd);
			}
		}
		return typeKeyToMapping;
	}

	public static ImmutableOpenMap<String, MappingMetaData> getMappings(AdminClient adminClient, String indexKey) {
		IndexMetaData imd = IndexManager.getIndexMetaData(adminClient, indexKey);
		return imd.mappings();
	}

}
