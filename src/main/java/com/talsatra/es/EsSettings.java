/*
 * Collects the Elasticsearch node setting keys for network hosts, transport port, replica count
 * and minimum master nodes as constants.
 */
package com.talsatra.es;

public final class EsSettings {
  private EsSettings() {}

  public static final String NETWORK_HOST = "network.host";
  public static final String NETWORK_BIND_HOST = "network.bind_host";
  public static final String NETWORK_PUBLISH_HOST = "network.publish_host";
  public static final String TRANSPORT_TCP_PORT = "transport.tcp.port";
  public static final String INDEX_NUM_REPLICAS = "index.number_of_replicas";
  public static final String DISCOVERY_ZEN_MIN_MASTER_NODES = "discovery.zen.minimum_master_nodes";

}
