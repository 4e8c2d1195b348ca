package com.talsatra.es.bootstrap;

import com.talsatra.dl.core.net.IsMyInetAddress;
import com.talsatra.dl.core.net.ToInetSocketAddress;
import com.talsatra.es.HealthStatusLoggingListener;
import com.talsatra.es.NameGenerator;
import com.talsatra.es.topology.ClusterSettingsUpdater;
import com.talsatra.es.topology.Topology;
import com.talsatra.es.topology.TopologyDiff;
import com.talsatra.es.topology.TopologyFileWatcher;
import com.talsatra.es.topology.TopologyXmlLoader;
import com.talsatra.log.Log4jConfigurator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.elasticsearch.cluster.ClusterService;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.loader.PropertiesSettingsLoader;
import org.elasticsearch.env.Environment;
import org.elasticsearch.monitor.jvm.JvmInfo;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.node.internal.InternalNode;
import org.elasticsearch.transport.BindTransportException;

/**
 * This class configures and starts an elasticsearch node. Besides the settings read from elasticsearch.yml,
 * the elasticsearch node settings are determined during runtime by reading the Talsatra search server topology
 * configuration (talsatra-topology.xml), so if elasticsearch.yml contains values for the network.host(s),
 * node.name, discovery.zen.ping.unicast.hosts, or the transport.tcp.port, these are ignored.
 *
 * <p>The node built from this class will only use the topology entries that apply to the local host, so the same
 * elasticsearch.yml and Talsatra search server topology configuration can be used for every node in the search
 * server cluster.
 *
 * <p>The path settings (path.home, path.conf, path.plugins, path.data, path.work and path.logs) are either
 * derived from the Talsatra home directory passed to the constructor or, when no home directory is given, read
 * from paths.properties on the classpath.
 *
 * <p>The talsatra-topology.xml is looked up on the classpath. If the file isn't found, then the default topology
 * will be used instead, and hot reloading will not be available in this case.
 */
public class NodeInit {

  private static final Logger LOG = Logger.getLogger(NodeInit.class);

  /**
   * Name of paths.properties file that contains the path.home, path.plugins, etc. keys.
   */
  public static final String PATHS_CONFIG_FILE_NAME = "paths.properties";

  /**
   * Name of log4j.properties file.
   */
  private static final String LOG4J_CONFIG_FILE_NAME = "log4j.properties";

  /**
   * Name of elasticsearch.yml file.
   */
  private static final String ES_CONFIG_FILE_NAME = "elasticsearch.yml";

  /**
   * Name of talsatra-topology.xml file.
   */
  private static final String TOPOLOGY_CONFIG_FILE_NAME = "talsatra-topology.xml";

  /**
   * Joiner for map key/value pairs.
   */
  private static final Joiner.MapJoiner MAP_JOINER = Joiner.on("\n  ").withKeyValueSeparator("=");

  /**
   * Joiner for JVM args.
   */
  private static final Joiner JVM_ARGS_JOINER = Joiner.on("\n  ");

  /**
   * Joiner for list of nodes.
   */
  private static final Joiner ES_NODES_JOINER = Joiner.on(", ");

  /**
   * Name generator for ElasticSearch node names.
   */
  private static final NameGenerator NAME_GENERATOR = new NameGenerator("Node ");

  /**
   * Node manager to hold node used to run search server.
   */
  private final NodeManager nodeManager;

  /**
   * Talsatra home directory, or null when the paths are read from the paths configuration.
   */
  private final File talsatraHome;

  /**
   * Name of the log4j config file.
   */
  private final String log4jConfigFileName;

  /**
   * Name of the elasticsearch config file.
   */
  private final String esConfigFileName;

  /**
   * Name of the talsatra topology config file (also the name in the jar).
   */
  private final String topologyConfigFileName;

  /**
   * Extra settings added to the node configuration.
   */
  private final Map<String, String> extraSettings;

  /**
   * Byte source for file that represents paths.conf, path.home, path.plugins, path.data,
   * path.work, and path.logs fields for ES node.
   */
  private final ByteSource pathsConfig;

  /**
   * The talsatra-topology.xml file.
   *
   * <p>This will be absent when we cannot locate the file on the classpath.
   */
  private final Optional<File> topologyConfigFile;

  /**
   * The system time of the last topology reload done through hot reloading.
   */
  private final AtomicLong lastTopologyReloadTime = new AtomicLong(-1);

  /**
   * The topology that is loaded from talsatra-topology.xml.
   */
  private Topology topology;

  /**
   * Creates a NodeInit that, when creating a node, will look for resources with default names
   * on the current classpath.
   *
   * @param nodeManager manager for node used to run search server
   */
  public NodeInit(NodeManager nodeManager) {
    // Without a Talsatra home directory, the path settings must come from paths.properties on the
    // classpath.
    this(nodeManager, null);
  }

  /**
   * Creates a NodeInit that, when creating a node, will look for resources with default names
   * on the current classpath.
   *
   * @param nodeManager manager for node used to run search server
   * @param talsatraHome Talsatra home directory
   */
  public NodeInit(NodeManager nodeManager, File talsatraHome) {
    this(
        nodeManager,
        talsatraHome,
        PATHS_CONFIG_FILE_NAME,
        LOG4J_CONFIG_FILE_NAME,
        ES_CONFIG_FILE_NAME,
        TOPOLOGY_CONFIG_FILE_NAME);
  }

  /**
   * Creates a NodeInit that, when creating a node, will attempt to load the paths configuration
   * specified by pathsConfigFileName and the log4j config and the
   * elasticsearch config from files/resources with the given names.
   */
  private NodeInit(NodeManager nodeManager,
      File talsatraHome,
      String pathsConfigFileName,
      String log4jConfigFileName,
      String esConfigFileName,
      String topologyConfigFileName) {
    // A missing paths.properties yields a null ByteSource here; the failure is reported only when
    // init runs.
    this(
        nodeManager,
        talsatraHome,
        asByteSource(pathsConfigFileName),
        log4jConfigFileName,
        esConfigFileName,
        topologyConfigFileName,
        optionalClasspathResource(topologyConfigFileName),
        ImmutableMap.of());
  }

  /**
   * Testing constructor.
   */
  @VisibleForTesting
  NodeInit(NodeManager nodeManager,
      ByteSource pathsConfig,
      File topologyConfig,
      Map<String, String> extraSettings) {
    // Tests pass no Talsatra home, so the paths come from the given ByteSource, and the topology
    // file is used even if it does not exist on disk.
    this(
        nodeManager,
        null,
        pathsConfig,
        LOG4J_CONFIG_FILE_NAME,
        ES_CONFIG_FILE_NAME,
        TOPOLOGY_CONFIG_FILE_NAME,
        Optional.of(topologyConfig),
        extraSettings);
  }

  /**
   * Constructor for NodeInit.
   *
   * @param nodeManager manager for node used to run search server
   * @param talsatraHome Talsatra home directory
   * @param pathsConfig source of the path keys/values
   * @param log4jConfigFileName Name of the log4j config file.
   * @param esConfigFileName Name of the elasticsearch config file.
   * @param topologyConfigFileName Name of the talsatra topology config file (also the name in the jar).
   * @param topologyConfigFile The talsatra-topology.xml file, if found.
   * @param extraSettings Extra settings added to the node configuration.
   */
  private NodeInit(NodeManager nodeManager,
      File talsatraHome,
      ByteSource pathsConfig,
      String log4jConfigFileName,
      String esConfigFileName,
      String topologyConfigFileName,
      Optional<File> topologyConfigFile,
      Map<String, String> extraSettings) {
    this.nodeManager = nodeManager;
    this.talsatraHome = talsatraHome;
    this.pathsConfig = pathsConfig;
    this.log4jConfigFileName = log4jConfigFileName;
    this.esConfigFileName = esConfigFileName;
    this.topologyConfigFileName = topologyConfigFileName;
    this.topologyConfigFile = topologyConfigFile;
    // extraSettings must not be null; callers pass an empty map when there are none.
    this.extraSettings = Preconditions.checkNotNull(extraSettings);
  }

  /**
   * Constructs an Elastic Search node built from the config files used to initialize the NodeInit
   * and returns a Future<Boolean> that will be true if the remote transport addresses were
   * successfully updated.
   */
  public Future<Boolean> init() throws IOException {
    // Temporary logging configuration
    Log4jConfigurator.configureDefault(Level.INFO);
    // Holds one complete settings map per topology entry that resolves to an address of this host.
    Set<Map<String, String>> settingsMapSet = getSettingsMapSet();
    // Empty when no topology entry resolves to a local address, so no node can be started here.
    if (settingsMapSet.isEmpty()) {
      throw new IllegalStateException(
          "No nodes were specified for this host in " + topologyConfigFileName + ".");
    }
    // Entries are tried in topology order, and the first node that starts wins. Hot reload is
    // started only for that node, and its settings map is kept for later restarts.
    for (Map<String, String> settingsMap: settingsMapSet) {
      try {
        Future<Boolean> settingsUpdated = buildAndStartNode(settingsMap);
        startTopologyHotReloadThread(settingsMap);
        return settingsUpdated;
      } catch (BindTransportException e) {
        LOG.info("Failed to initialize ElasticSearch node because port "
          + settingsMap.get("transport.tcp.port")
          + " is in use. If other ports for this host are specified in "
          + topologyConfigFileName + ", those will be tried as well.");
      } catch (Exception e) {
        LOG.info("Failed to initialize ElasticSearch node on port "
          + settingsMap.get("transport.tcp.port")
          + ". If other ports for this host are specified in " + topologyConfigFileName
          + ", those will be tried as well.", e);
      }
    }
    // Reached only when every local entry threw while building or starting its node.
    throw new IllegalStateException(
        "Failed to initialize ElasticSearch node on any of the specified ports.");
  }

  /**
   * Holds -1 until the first file change is handled while the node is open.
   */
  AtomicLong getLastTopologyReloadTime() {
    return lastTopologyReloadTime;
  }

  private Set<Map<String, String>> getSettingsMapSet() throws IOException {
    ImmutableSettings.Builder settingsBuilder = ImmutableSettings.settingsBuilder();
    // With no Talsatra home and no paths.properties resource, startup cannot resolve any path.*.
    if (talsatraHome == null) {
      if (pathsConfig == null) {
        throw new IllegalStateException(
            "paths.properties is required (must be accessible from the classpath)");
      }
      settingsBuilder.put(new PropertiesSettingsLoader().load(pathsConfig.read()));
    } else {
      settingsBuilder.put("path.home", talsatraHome + "/search-server");
      settingsBuilder.put("path.conf", talsatraHome + "/search-server/conf");
      settingsBuilder.put("path.plugins", talsatraHome + "/search-server/plugins");
      settingsBuilder.put("path.data", talsatraHome + "/_admin/search-local/search-server/data");
      settingsBuilder.put("path.work", talsatraHome + "/_admin/search-local/search-server/work");
      settingsBuilder.put("path.logs", talsatraHome + "/logs/search-server");
    }
    // Extra settings go after the paths so they can replace them, and before the required settings
    // below, which replace them in turn.
    settingsBuilder.put(extraSettings);
    // Some environment settings we require
    settingsBuilder.put("http.enabled", true);
    settingsBuilder.put("action.auto_create_index", false);
    settingsBuilder.put("index.mapper.dynamic", false);
    settingsBuilder.put("discovery.zen.ping.multicast.enabled", false);
    settingsBuilder.put("threadpool.bulk.queue_size", 500);
    settingsBuilder.put("indices.fielddata.cache.size", "15%");

    settingsBuilder.put("index.search.slowlog.threshold.query.warn", "500ms");
    settingsBuilder.put("index.search.slowlog.threshold.query.info", "100ms");
    settingsBuilder.put("index.search.slowlog.threshold.fetch.warn", "500ms");
    settingsBuilder.put("index.search.slowlog.threshold.fetch.info", "100ms");
    settingsBuilder.put("index.indexing.slowlog.threshold.index.warn", "500ms");
    settingsBuilder.put("index.indexing.slowlog.threshold.index.info", "100ms");

    // Replica count and minimum master nodes are derived from the topology size
    int numberOfReplicas = getTopology().getNodes().size() - 1;
    // A strict majority of the topology, e.g. 1 node gives 1, 3 nodes give 2, 4 nodes give 3.
    // Replicas are the node count minus one, so each node holds a full copy.
    int minMasterNodes = getTopology().getNodes().size() / 2 + 1;
    settingsBuilder.put("index.number_of_replicas", numberOfReplicas);
    settingsBuilder.put("discovery.zen.minimum_master_nodes", minMasterNodes);

    // The cluster name comes from the topology
    settingsBuilder.put("cluster.name", getTopology().getClusterName());

    Settings pathSettings = settingsBuilder.build();
    // Settings built only to let Environment resolve the config directory from
    // path.conf/path.home. The builder is reused afterwards.
    Environment env = new Environment(pathSettings);
    File confDir = env.configFile();

    // Runs before the JVM and settings are logged so those messages follow the user's log4j
    // config. A missing log4j.properties aborts startup.
    loadLoggingConfig(confDir, settingsBuilder.internalMap());
    JvmInfo jvmInfo = JvmInfo.jvmInfo();
    LOG.info("JVM Version: " + jvmInfo.getVersion());
    List<String> jvmArgsList = Arrays.asList(jvmInfo.getInputArguments());
    LOG.info("JVM Arguments:\n  " + JVM_ARGS_JOINER.join(jvmArgsList));

    logSettings("The following settings will be used to start the ElasticSearch node:", settingsBuilder);

    // Settings from elasticsearch.yml override the settings above
    File esConfigFile = new File(confDir, esConfigFileName);

    ImmutableSettings.Builder esConfigFileSettingsBuilder = ImmutableSettings.settingsBuilder();

    if (esConfigFile.exists()) {
      LOG.info("Loading ElasticSearch config from " + esConfigFile.getAbsolutePath());
      try {
        esConfigFileSettingsBuilder.loadFromUrl(esConfigFile.toURI().toURL());
        logSettings("The following settings found in " + esConfigFileName
            + " will override any settings above:", esConfigFileSettingsBuilder);
        // Values from elasticsearch.yml replace those above. The keys removed next are then owned
        // by the topology, so the yml cannot set them.
        settingsBuilder.put(esConfigFileSettingsBuilder.internalMap());
        settingsBuilder.remove("node.name");
        settingsBuilder.remove("transport.tcp.port");
        settingsBuilder.remove("network.host");
        settingsBuilder.remove("network.bind_host");
        settingsBuilder.remove("network.publish_host");
        // Clear the unicast hosts; they are set per node from the topology
        settingsBuilder.putArray("discovery.zen.ping.unicast.hosts", "");
        logSettings("These are the final settings that will be used to start the ElasticSearch node. "
            + "Values for node.name, discovery.zen.ping.unicast.hosts, transport.tcp.port, and network.publish_host "
            + "are set when starting the node using the search server topology configuration.", settingsBuilder);
      } catch (MalformedURLException e) {
        // A bad URL is only logged; startup continues without the yml settings.
        LOG.info("Error loading ElasticSearch config from: " + esConfigFile.getAbsolutePath() + ".", e);
      }
    }

    Set<Map<String, String>> settingsMapSet = new LinkedHashSet<>();
    // Only entries whose address belongs to this host produce a settings map, so one topology file
    // can serve every host.
    for (HostAndPort nodeHap : getTopology().getNodes()) {
      InetSocketAddress nodeAddress = ToInetSocketAddress.INSTANCE.apply(nodeHap);
      if (IsMyInetAddress.isMyInetAddress(nodeAddress.getAddress())) {
        // The shared builder is reused for each local entry. buildSettingsMap always sets the same
        // keys, so each entry overwrites the previous one's values.
        settingsBuilder.put(buildSettingsMap(nodeHap));
        // The snapshot copy keeps each map independent of later puts, and it stays mutable so hot
        // reload can change it. Identical maps collapse in the set.
        settingsMapSet.add(Maps.newHashMap(settingsBuilder.internalMap()));
      }
    }

    return settingsMapSet;
  }

  private Map<String, String> buildSettingsMap(HostAndPort nodeHap) {
    InetSocketAddress nodeAddress = ToInetSocketAddress.INSTANCE.apply(nodeHap);
    Map<String, String> settings = new HashMap<>(5);
    settings.put("node.name", NAME_GENERATOR.getNetworkAddressNodeName(nodeHap));
    settings.put("transport.tcp.port", Integer.toString(nodeHap.getPort()));
    InetAddress nodeInetAddress = nodeAddress.getAddress();
    if (!nodeInetAddress.isAnyLocalAddress()) {
      settings.put("network.publish_host", nodeHap.getHostText());
    } else {
      throw new IllegalArgumentException("The address " + nodeAddress.getAddress()
          + " is a wildcard address "
          + "and cannot be used to specify the location of a node in "
          + TOPOLOGY_CONFIG_FILE_NAME + ".");
    }
    // Lists every other topology node, joined with ", ". For a single-node topology it is empty.
    settings.put("discovery.zen.ping.unicast.hosts", getUnicastHostsSettings(nodeHap));
    return settings;
  }

  /**
   * Loaded once and cached. After that, only hot reload replaces it. A missing, absent or
   * unreadable file falls back to the default topology.
   */
  private Topology getTopology() {
    if (topology != null) {
      return topology;
    }

    if (topologyConfigFile.isPresent()) {
      LOG.info("Loading " + topologyConfigFile.get().getAbsolutePath());

      if (topologyConfigFile.get().exists()) {
        try (FileInputStream fis = new FileInputStream(topologyConfigFile.get())) {
          topology = TopologyXmlLoader.getTopology(fis);
        } catch (FileNotFoundException e) {
          LOG.info("Could not find " + topologyConfigFile.get().getAbsolutePath() + ". "
              + "The default search server topology configuration will be used, "
              + "but this configuration cannot be hot-reloaded.");
        } catch (IOException e) {
          LOG.error("Error closing the FileInputStream for " + topologyConfigFile.get());
        }
      } else {
        LOG.info("Could not find " + topologyConfigFile.get().getAbsolutePath() + ". "
            + "The default search server topology configuration will be used, "
            + "but this configuration cannot be hot-reloaded.");
      }
    }
    if (topology == null) {
      topology = TopologyXmlLoader.getDefaultTopology();
    }
    return topology;
  }

  /**
   * Builds and starts a node and returns a Future<Boolean> that is true
   * if remote transport addresses were successfully updated.
   */
  private Future<Boolean> buildAndStartNode(Map<String, String> settingsMap) {
    Settings settings = ImmutableSettings.settingsBuilder().put(settingsMap).build();

    // Port and host are read back only to build the log messages below.
    Integer port = settings.getAsInt("transport.tcp.port", -1);
    String host = Strings.nullToEmpty(settings.get("network.publish_host", null));
    HostAndPort hap = HostAndPort.fromParts(host, port);

    LOG.info("Attempting initialization of ElasticSearch node on " + hap + ".");
    // A port already in use surfaces as BindTransportException to the retry loop in init, after
    // the node that failed to start is closed.
    InternalNode node = (InternalNode) NodeBuilder.nodeBuilder().settings(settings).build();
    try {
      node.start();
    } catch (RuntimeException e) {
      node.close();
      throw e;
    }
    LOG.info("Successful initialization of ElasticSearch node on " + hap + ".");
    // Recorded only after a successful start, so a failed attempt leaves the previous node in
    // place.
    nodeManager.set(node);
    // The cluster settings are updated asynchronously
    Future<Boolean> future = ClusterSettingsUpdater.updateClusterSettings(node, getTopology());

    // Register a listener that logs the cluster health status
    ClusterService clusterService = node.injector().getInstance(ClusterService.class);
    clusterService.add(new HealthStatusLoggingListener(clusterService.state()));

    return future;
  }

  /**
   * Returns Optional File with resource represented by filename if it is present on the classpath.
   */
  private static Optional<File> optionalClasspathResource(String filename) {
    try {
      // The leading slash resolves the name from the classpath root. The URI decodes escapes such
      // as %20 in the path. A resource inside a jar gives a path that does not exist on disk, so
      // the later exists checks treat it as absent.
      URL url = Resources.getResource(NodeInit.class, "/" + filename);
      return Optional.fromNullable(url != null ? new File(url.toURI().getSchemeSpecificPart()) : null);
    } catch (IllegalArgumentException | URISyntaxException e) {
      LOG.debug("Unable to find " + filename + " on the classpath");
    }
    return Optional.absent();
  }

  private void loadLoggingConfig(File confDir, Map<String, String> props) {
    // User's custom log4j settings
    File log4jConfigFile = new File(confDir, log4jConfigFileName);
    if (log4jConfigFile.exists()) {
      LOG.info("Loading log4j config from " + log4jConfigFile.getAbsolutePath());
      Properties baseProps = new Properties();
      baseProps.putAll(props);
      // The current settings are the base properties, and the file is re-read for changes every 30
      // seconds (30,000 ms).
      Log4jConfigurator.configureAndWatch(baseProps, log4jConfigFile, TimeUnit.SECONDS.toMillis(30));
    } else {
      throw new IllegalStateException(log4jConfigFile.getAbsolutePath()
          + " is required (must be accessible from the filesystem)");
    }
  }

  private void logSettings(String msg, ImmutableSettings.Builder sb) {
    LOG.info(msg + "\n  " + NodeInit.MAP_JOINER.join(sb.internalMap()));
  }

  private String getUnicastHostsSettings(HostAndPort hostAndPort) {
    // Excludes the given node itself, e.g. nodes a:9300, b:9300, c:9300 give "b:9300, c:9300" for
    // a:9300.
    return ES_NODES_JOINER.join(getTopology().getNodesFiltered(Predicates.not(Predicates.equalTo(hostAndPort))));
  }

  private void startTopologyHotReloadThread(final Map<String, String> settingsMap) {
    // Without a file on disk there is nothing to watch, so hot reload is unavailable.
    if (!topologyConfigFile.isPresent() || !topologyConfigFile.get().exists()) {
      return;
    }

    TopologyFileWatcher topologyFileWatcher = new TopologyFileWatcher(topologyConfigFile.get(), getTopology()) {
      @Override
      protected void onChange(File file) {
        // Ignore any topology changes if the node is closed.
        if (nodeManager.get().isClosed()) {
          return;
        }
        super.onChange(file);

        // Set after the change has been handled, so it marks completion of a reload.
        lastTopologyReloadTime.set(System.currentTimeMillis());
      }

      @Override
      protected void onTopologyChange(Topology newTopology, TopologyDiff topologyDiff) {
        InternalNode node = nodeManager.get();
        ImmutableSet<HostAndPort> topologyNodes = newTopology.getNodes();
        ImmutableSet<HostAndPort> addedNodes = topologyDiff.getAddedNodes();
        ImmutableSet<HostAndPort> removedNodes = topologyDiff.getRemovedNodes();

        String nodeName = node.settings().get("node.name");
        Future<Boolean> clusterSettingsUpdated;
        if (topologyDiff.oneNodeAdded()) {
          LOG.info("Changing the search server topology configuration to reflect adding a node "
            + "at " + addedNodes + ".");
          clusterSettingsUpdated = updateClusterAndStoreTopology(newTopology, node);
        } else if (topologyDiff.oneNodeRemoved()) {
          // The lone remaining topology entry is this node. A majority of the old size would keep
          // it from electing itself master.
          if (topologyNodes.size() == 1
              && nodeName.equals(NAME_GENERATOR.getNetworkAddressNodeName(
                  Iterables.getOnlyElement(topologyNodes)))) {
            // This node is the only one left; lower the minimum master nodes so it can be elected
            if (ClusterSettingsUpdater.updateMinimumMasterNodes(node, 1)) {
              LOG.info(
                  "Changing the search server topology configuration to reflect removing the node"
                    + " at " + removedNodes + ".");
              clusterSettingsUpdated = ClusterSettingsUpdater.updateClusterSettings(node, newTopology);
            } else {
              LOG.info(
                  "Restarting the lone remaining node in the search server topology configuration because"
                    + " no master node can be elected.");
              node.close();
              // Change the minimum number of master nodes
              settingsMap.put("discovery.zen.minimum_master_nodes", "1");
              settingsMap.put("index.number_of_replicas", "0");
              // No other nodes remain to ping.
              settingsMap.put("discovery.zen.ping.unicast.hosts", "");
              // Must be stored before buildAndStartNode, which reads the topology for its cluster
              // settings update.
              NodeInit.this.topology = newTopology;
              clusterSettingsUpdated = buildAndStartNode(settingsMap);
            }
          } else {
            LOG.info("Changing the search server topology configuration to reflect removing the node"
              + " at " + removedNodes + ".");
            clusterSettingsUpdated = ClusterSettingsUpdater.updateClusterSettings(node, newTopology);
          }
          // Stored for both removal paths; the restart path already set the same value.
          NodeInit.this.topology = newTopology;
        } else if (topologyDiff.oneNodeReplaced() && isHostnameChange(nodeName, topologyDiff)){
          LOG.info("Detected a hostname change. Restarting node to bind to new address " + addedNodes);
          // restart the node and rebind to the new address
          node.close();
          settingsMap.putAll(buildSettingsMap(Iterables.getOnlyElement(topologyDiff.getAddedNodes())));
          // Stored before the restart so the new node's cluster settings update uses the new
          // topology.
          NodeInit.this.topology = newTopology;
          clusterSettingsUpdated = NodeInit.this.buildAndStartNode(settingsMap);
        } else {
          LOG.info("Changing the search server topology configuration to reflect replacing the node"
            + " at " + removedNodes + " with a node at " + addedNodes);
          clusterSettingsUpdated = updateClusterAndStoreTopology(newTopology, node);
        }

        // Allow settings to be updated before moving on to the next topology change event
        if (clusterSettingsUpdated != null) {
          try {
            clusterSettingsUpdated.get();
          } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
          }
        }
      }

      private boolean isHostnameChange(String nodeName, TopologyDiff topologyDiff) {
        // Called only after oneNodeReplaced, so each diff side holds exactly one node;
        // getOnlyElement would throw otherwise.
        HostAndPort added = Iterables.getOnlyElement(topologyDiff.getAddedNodes());
        HostAndPort removed = Iterables.getOnlyElement(topologyDiff.getRemovedNodes());
        boolean samePort = added.getPort() == removed.getPort();
        if (samePort && Objects.equals(NAME_GENERATOR.getNetworkAddressNodeName(removed), nodeName)) {
          InetAddress removedAddress = ToInetSocketAddress.INSTANCE.apply(removed).getAddress();
          InetAddress addedAddress = ToInetSocketAddress.INSTANCE.apply(added).getAddress();
          return IsMyInetAddress.isMyInetAddress(removedAddress) && IsMyInetAddress.isMyInetAddress(addedAddress);
        }
        return false;
      }

      private Future<Boolean> updateClusterAndStoreTopology(Topology newTopology, InternalNode node) {
        // The settings update starts from the new topology before it is stored for later reads.
        Future<Boolean> clusterSettingsUpdated = ClusterSettingsUpdater.updateClusterSettings(node, newTopology);
        NodeInit.this.topology = newTopology;
        return clusterSettingsUpdated;
      }
    };
    LOG.info("Registering " + topologyConfigFile.get().getAbsolutePath()
        + " for hot-reloading.");
    topologyFileWatcher.start();
  }

  /**
   * @param classpathResource classpath resource name
   * @return a ByteSource for the given resource name or null if no such resource exists
   */
  private static ByteSource asByteSource(String classpathResource) {
    try {
      return Resources.asByteSource(Resources.getResource(classpathResource));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

}
