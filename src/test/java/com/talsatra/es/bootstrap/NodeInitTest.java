/*
 * Tests NodeInit end to end. prepare builds a fresh home with conf/log4j.properties and passes the
 * paths as properties bytes together with a topology file written by TopologyTest's helpers. init
 * returns a future awaited for true within 60 seconds. Every NodeManagerImpl is recorded in
 * managers, and the @After method closes each node that was started. The tests cover settings
 * derived from the topology, the class-path layout, rejected configurations, and hot reloads
 * triggered by editing the topology file.
 */
package com.talsatra.es.bootstrap;

import static com.talsatra.es.topology.TopologyTest.write;
import static com.talsatra.es.topology.TopologyTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsatra.es.IndexManager;
import com.talsatra.es.client.TransportClientManager;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.client.AdminClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.internal.InternalNode;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeInitTest {
    /**
     * The appender writes to ${path.logs}/search.log. startsNodeFromTopologyAndConf reads
     * home/logs/search.log, so that placeholder has to end up as the logs path this test passes.
     */
    private static final String LOG4J = "log4j.rootLogger=INFO, file\n"
            + "log4j.appender.file=org.apache.log4j.FileAppender\n"
            + "log4j.appender.file.File=${path.logs}/search.log\n"
            + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n"
            + "log4j.appender.file.layout.ConversionPattern=%p [%c{1}] %m%n\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds every manager, not only the last, because hotReloadsTopologyEdits starts two nodes and
     * both must be closed.
     */
    private final List<NodeManager> managers = new ArrayList<>();
    /** The home and node manager of the last prepared NodeInit. */
    private File home;
    private NodeManager manager;

    @After
    public void closeNodes() {
        for (NodeManager m : managers) {
            // get is null for a manager whose init failed or never started a node, as in
            // rejectsConfWithoutUsableEntryOrLog4j.
            if (m.get() != null) {
                m.get().close();
            }
        }
    }

    private static String freeAddress() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    private File topology(String cluster, String... servers) throws IOException {
        File file = tmp.newFile();
        write(file, xml(cluster, servers));
        return file;
    }

    /**
     * Besides returning the NodeInit, it sets the home and manager fields to the new ones, so
     * callers must read them before the next prepare.
     */
    private NodeInit prepare(File topology) throws IOException {
        home = tmp.newFolder();
        new File(home, "conf").mkdir();
        Files.write(LOG4J, new File(home, "conf/log4j.properties"), Charsets.UTF_8);
        String paths = "path.home=" + home + "\npath.conf=" + home + "/conf\npath.data=" + home + "/data\n"
                + "path.work=" + home + "/work\npath.logs=" + home + "/logs\n";
        manager = new NodeManagerImpl();
        managers.add(manager);
        return new NodeInit(manager, ByteSource.wrap(paths.getBytes(Charsets.UTF_8)), topology, ImmutableMap.<String, String>of());
    }

    @Test
    public void startsNodeFromTopologyAndConf() throws Exception {
        String address = freeAddress();
        NodeInit init = prepare(topology("start", address));
        // The file asks for name "other" and port 1. The assertions show that the name and port
        // come from the topology entry while node.rack from the file is kept.
        Files.write("node.rack: r1\nnode.name: other\ntransport.tcp.port: 1\n", new File(home, "conf/elasticsearch.yml"), Charsets.UTF_8);
        assertTrue(init.init().get(60, TimeUnit.SECONDS));

        Settings settings = manager.get().settings();
        assertEquals("Node " + address, settings.get("node.name"));
        assertEquals(address.substring(10), settings.get("transport.tcp.port"));
        assertEquals("r1", settings.get("node.rack"));
        String log = Files.toString(new File(home, "logs/search.log"), Charsets.UTF_8);
        // The expected line shows that the conf log4j file was applied with its logs path, and
        // that the first health change is logged from none to GREEN.
        assertTrue(log.contains("INFO [HealthStatusLoggingListener] Cluster health changed for [cluster name=start]. Status changed from [none] to [GREEN]"));

        // A client on the node's transport port, under the cluster name "start", must see exactly
        // one node. Closing twice checks that a second close does not throw.
        TransportClientManager clients = new TransportClientManager(ImmutableSettings.settingsBuilder().put("cluster.name", "start").build(),
                false, ImmutableSet.of(new InetSocketAddress("127.0.0.1", Integer.parseInt(address.substring(10)))));
        assertEquals(1, clients.get().admin().cluster().prepareHealth().get().getNumberOfNodes());
        clients.close();
        clients.close();
    }

    @Test
    public void readsTopologyFromClassPathFolderWithSpace() throws Exception {
        // The pom puts "conf with space" on the class path; its topology has one server on port 0.
        File talsatraHome = tmp.newFolder();
        // Only the log4j file is written here, under search-server/conf of the home directory
        // given to NodeInit; the topology comes from the class path.
        File conf = new File(talsatraHome, "search-server/conf");
        conf.mkdirs();
        Files.write(LOG4J, new File(conf, "log4j.properties"), Charsets.UTF_8);
        manager = new NodeManagerImpl();
        managers.add(manager);
        assertTrue(new NodeInit(manager, talsatraHome).init().get(60, TimeUnit.SECONDS));
        assertEquals("Node 127.0.0.1:0", manager.get().settings().get("node.name"));
    }

    @Test
    public void rejectsConfWithoutUsableEntryOrLog4j() throws Exception {
        // 192.0.2.1 is a documentation address: only compared with this host's, never contacted.
        assertInitFails(prepare(topology("c", "192.0.2.1:9300")), "No nodes were specified for this host");
        // A wildcard entry is refused with a message of its own rather than being matched to this
        // host.
        assertInitFails(prepare(topology("c", "0.0.0.0:9300")), "is a wildcard address");
        NodeInit init = prepare(topology("c", freeAddress()));
        // This topology has a usable entry, so the only remaining cause of failure is the deleted
        // log4j file.
        new File(home, "conf/log4j.properties").delete();
        assertInitFails(init, "log4j.properties is required");
    }

    private static void assertInitFails(NodeInit init, String message) throws IOException {
        try {
            init.init();
            fail();
        } catch (IllegalStateException | IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void hotReloadsTopologyEdits() throws Exception {
        // Both ports are free now. Node A takes a, so a later node listing a and b takes b.
        String a = freeAddress();
        String b = freeAddress();
        File topologyA = topology("reload", a);
        NodeInit initA = prepare(topologyA);
        assertTrue(initA.init().get(60, TimeUnit.SECONDS));
        // Kept because the next prepare overwrites manager with the second node's.
        NodeManager managerA = manager;
        AdminClient admin = managerA.get().client().admin();
        IndexManager.createIndex(admin, "idx", 1);

        // A second node started with both entries takes the one whose port is free.
        assertTrue(prepare(topology("reload", a, b)).init().get(60, TimeUnit.SECONDS));
        assertEquals("Node " + b, manager.get().settings().get("node.name"));
        // Its start applied the two-node settings; undo that so that A's reload is seen.
        admin.cluster().prepareUpdateSettings().setTransientSettings(ImmutableMap.of("discovery.zen.minimum_master_nodes", 1)).get();
        // Resets replicas to 0 so that the change made by A's reload can be seen.
        IndexManager.updateIndexSettings(admin, "idx", ImmutableMap.of("index.number_of_replicas", "0"));

        // Adding b to A's file makes A apply one replica and two minimum master nodes.
        edit(initA, topologyA, "reload", a, b);
        assertClusterSettings(admin, 1, "2");

        // Same port, different host text: A's reload must close the old node and start a new one
        // under the new name. The admin client is fetched again from that new node.
        String renamedA = "localhost:" + a.substring(10);
        InternalNode oldA = managerA.get();
        edit(initA, topologyA, "reload", renamedA, b);
        assertTrue(oldA.isClosed());
        assertEquals("Node " + renamedA, managerA.get().settings().get("node.name"));
        admin = managerA.get().client().admin();

        // Dropping b brings the settings back to zero replicas and one master node.
        edit(initA, topologyA, "reload", renamedA);
        assertClusterSettings(admin, 0, "1");

        // Adding two servers at once, then renaming the cluster, leave the settings and node name
        // unchanged. edit still sees the reload time move, so a reload that applies nothing still
        // stamps it.
        edit(initA, topologyA, "reload", renamedA, b, freeAddress());
        edit(initA, topologyA, "renamed", renamedA);
        assertClusterSettings(admin, 0, "1");
        assertEquals("Node " + renamedA, managerA.get().settings().get("node.name"));
    }

    private static void edit(NodeInit init, File topology, String cluster, String... servers) throws Exception {
        // Polls up to 600 times 100 ms, 60 seconds in all, for the reload time to differ from its
        // value before the write.
        long before = init.getLastTopologyReloadTime().get();
        write(topology, xml(cluster, servers));
        for (int i = 0; i < 600 && init.getLastTopologyReloadTime().get() == before; i++) {
            Thread.sleep(100);
        }
        assertTrue(init.getLastTopologyReloadTime().get() != before);
    }

    private static void assertClusterSettings(AdminClient admin, int replicas, String minMasterNodes) {
        assertEquals(replicas, IndexManager.getIndexMetaData(admin, "idx").getNumberOfReplicas());
        assertEquals(minMasterNodes, admin.cluster().prepareState().get().getState().metaData()
                .transientSettings().get("discovery.zen.minimum_master_nodes"));
    }
}
