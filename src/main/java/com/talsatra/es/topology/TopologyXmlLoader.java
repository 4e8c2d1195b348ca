/*
 * Parses topology XML with JAXB into private mirror classes, then turns them into the public
 * Topology value type. Both getTopology overloads unmarshal the input and pass the result to
 * build. When the search-cluster element is absent, build returns one node at localhost:9300. When
 * the element has no search-server children, it returns one node at localhost on the cluster port.
 * Otherwise SearchClusterTopology.init fills in missing hosts and ports in place, and build must
 * call it before it reads them. The nested Topology class shadows the public one, which is why the
 * public type is always written fully qualified.
 */
package com.talsatra.es.topology;

import com.talsatra.dl.xml.Jaxb;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.net.HostAndPort;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Loads the topology from the(core) config file.
 */
public final class TopologyXmlLoader {

    /**
     * Fallbacks for absent XML attributes and elements. DEFAULT_PORT is also where init starts
     * searching for a free port.
     */
    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 9300;
    private static final String DEFAULT_CLUSTER_NAME = "talsatra-search-cluster";

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private TopologyXmlLoader() {
    }

    /**
     * @param is of the xml that should be processed
     * @return a {@link com.talsatra.es.topology.Topology}, if the search cluster section does not exist in the
     * configuration, the default localhost:9300.
     */
    public static com.talsatra.es.topology.Topology getTopology(InputStream is) {
        // The unmarshaller targets the private nested Topology, not the public type with the same
        // simple name.
        Jaxb.Unmarshaller<Topology> um = Jaxb.unmarshal(Topology.class);
        Topology t = um.from(is);
        return build(t);
    }

    /**
     * @param xml that should be processed
     * @return a {@link com.talsatra.es.topology.Topology}, if the search cluster section does not exist in the
     * configuration, the default localhost:9300.
     */
    public static com.talsatra.es.topology.Topology getTopology(String xml) {
        Jaxb.Unmarshaller<Topology> um = Jaxb.unmarshal(Topology.class);
        Topology t = um.from(xml);
        return build(t);
    }

    /**
     * @return the default topology -- localhost:9300, cluster-name -> talsatra-search-cluster
     */
    public static com.talsatra.es.topology.Topology getDefaultTopology() {
        return com.talsatra.es.topology.Topology.builder()
                       .clusterName(DEFAULT_CLUSTER_NAME)
                       .nodes(HostAndPort.fromParts(DEFAULT_HOST, DEFAULT_PORT))
                       .build();
    }

    /**
     * The cluster name falls back to the default whether or not servers are listed. For example,
     * <search-cluster port="9400"/> yields one node, localhost:9400, in a cluster named
     * talsatra-search-cluster.
     */
    private static com.talsatra.es.topology.Topology build(Topology t) {
        if (t.getSearchCluster() == null) {
            return getDefaultTopology();
        }
        int defaultPort = getDefaultPort(t.getSearchCluster());
        String defaultClusterName = t.getSearchCluster().getName() == null ? DEFAULT_CLUSTER_NAME : t.getSearchCluster().getName();
        // A missing list and an empty list take the same single-node path.
        if (t.getSearchCluster().getSearchServers() == null || t.getSearchCluster().getSearchServers().isEmpty()) {
            // We just have a search cluster, we need to configure it
            return com.talsatra.es.topology.Topology.builder()
                           .clusterName(defaultClusterName)
                           .nodes(HostAndPort.fromParts(DEFAULT_HOST, defaultPort))
                           .build();
        } else {
            // we have search servers, we need it
            t.getSearchCluster().init();
            com.talsatra.es.topology.Topology.Builder b = com.talsatra.es.topology.Topology.builder()
                                         .clusterName(defaultClusterName);
            // After init, every server has a non-null host and port. This matters because
            // HostAndPort.fromParts takes an int, and unboxing a null port would throw.
            for (SearchServerTopology sst : t.getSearchCluster().getSearchServers()) {
                b.nodes(HostAndPort.fromParts(sst.getHost(), sst.getPort()));
            }
            return b.build();
        }
    }

    /**
     * Returns the cluster's port attribute if it is set, otherwise 9300.
     */
    private static int getDefaultPort(SearchClusterTopology sct) {
        return sct.getPort() == null
                ? DEFAULT_PORT
                : sct.getPort();
    }

    /**
     * Only the search-cluster child of the root is mapped. Other content of the document is not
     * bound.
     */
    @XmlRootElement
    private static class Topology {
        private SearchClusterTopology searchCluster;

        @XmlElement(name = "search-cluster")
        public SearchClusterTopology getSearchCluster() {
            return searchCluster;
        }

        public void setSearchCluster(SearchClusterTopology searchCluster) {
            this.searchCluster = searchCluster;
        }
    }

    /**
     * Maps the port and name attributes and the repeated search-server children.
     */
    private static class SearchClusterTopology {
        private Integer port;
        private String name;
        private List<SearchServerTopology> searchServers;

        @XmlAttribute
        public Integer getPort() {
            return port;
        }

        public void setPort(Integer port) {
            this.port = port;
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @XmlElement(name = "search-server")
        public List<SearchServerTopology> getSearchServers() {
            return searchServers;
        }

        public void setSearchServers(List<SearchServerTopology> searchServers) {
            this.searchServers = searchServers;
        }

        /**
         * Normalises servers in document order. An empty host becomes localhost, and a missing
         * port takes the first port at or above the cluster default that is not yet used on that
         * host and that no server sets explicitly. A repeated explicit host and port throws.
         */
        public void init() {
            // hostToPortsMap holds the ports claimed so far while walking the servers in document
            // order. hostToExplicitPorts is filled beforehand with every explicit port, so an
            // automatic port never takes a port that a later server claims explicitly.
            Map<String, Set<Integer>> hostToPortsMap = new HashMap<>();
            SetMultimap<String, Integer> hostToExplicitPorts = HashMultimap.create();
            for (SearchServerTopology searchServer : getSearchServers()) {
                // Empty hosts are keyed as localhost here too, so this map's keys match the second
                // pass.
                hostToExplicitPorts.put(Strings.isNullOrEmpty(searchServer.getHost()) ? DEFAULT_HOST : searchServer.getHost(), searchServer.getPort());
            }
            for (SearchServerTopology searchServer : getSearchServers()) {
                String searchServerHost = searchServer.getHost();
                if (Strings.isNullOrEmpty(searchServerHost)) {
                    searchServerHost = DEFAULT_HOST;
                    searchServer.setHost(searchServerHost);
                }
                if (!hostToPortsMap.containsKey(searchServerHost)) {
                    hostToPortsMap.put(searchServerHost, new HashSet<>());
                }
                Integer searchServerPort = searchServer.getPort();
                if (searchServerPort == null) {
                    searchServerPort = getDefaultPort(this);
                    // Trace with cluster port 9300 and servers (a, none), (a, 9300), (a, none).
                    // The first server skips 9300 because it is explicit, and gets 9301. The
                    // second claims 9300. The third skips 9300 and 9301 and gets 9302.
                    while (hostToPortsMap.get(searchServerHost).contains(searchServerPort)
                            || hostToExplicitPorts.containsEntry(searchServerHost, searchServerPort)) {
                        searchServerPort++;
                    }
                    //found a free port, reserve it
                    hostToPortsMap.get(searchServerHost).add(searchServerPort);
                    searchServer.setPort(searchServerPort);
                } else if (!hostToPortsMap.get(searchServerHost).contains(searchServerPort)) {
                    hostToPortsMap.get(searchServerHost).add(searchServerPort);
                } else {
                    // This branch only triggers on a repeated explicit host and port. An explicit
                    // port cannot clash with an automatic one, because automatic assignment skips
                    // explicit ports.
                    throw new IllegalArgumentException("Multiple search-server elements must not be configured with the same host and port.");
                }
            }
        }
    }

    /**
     * Either attribute may be absent in the XML. init sets both before build reads them.
     */
    private static class SearchServerTopology {
        private Integer port;
        private String host;

        @XmlAttribute
        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        @XmlAttribute
        public Integer getPort() {
            return port;
        }

        public void setPort(Integer port) {
            this.port = port;
        }

    }
}
