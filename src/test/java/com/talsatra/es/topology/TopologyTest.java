/*
 * Tests loading topologies from XML, their equality and printing, the diffs between two
 * topologies, and the file watcher built on them. xml and write are public static helpers that
 * NodeInitTest also uses to produce topology files.
 */
package com.talsatra.es.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TopologyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each server must be given as host:port, since getPort throws when the port is missing. For
     * example, xml("c", "h:1") gives a topology with one cluster named c and one server with host
     * h and port 1.
     */
    public static String xml(String name, String... servers) {
        StringBuilder sb = new StringBuilder("<topology><search-cluster name=\"" + name + "\">");
        for (String server : servers) {
            HostAndPort hap = HostAndPort.fromString(server);
            sb.append("<search-server host=\"").append(hap.getHostText()).append("\" port=\"").append(hap.getPort()).append("\"/>");
        }
        return sb.append("</search-cluster></topology>").toString();
    }

    /**
     * Nodes are added one per call in argument order, which matters because fullEquality compares
     * order.
     */
    private static Topology topology(String name, String... nodes) {
        Topology.Builder b = Topology.builder().clusterName(name);
        for (String node : nodes) {
            b.nodes(HostAndPort.fromString(node));
        }
        return b.build();
    }

    @Test
    public void loadsTopologyWithDefaultsAndAutomaticPorts() {
        // An empty topology gets the default cluster name and a single node on localhost:9300.
        Topology t = TopologyXmlLoader.getTopology("<topology/>");
        assertEquals("talsatra-search-cluster", t.getClusterName());
        assertEquals(topology("x", "localhost:9300").getNodes(), t.getNodes());

        // A cluster port with no servers moves that single default node to port 9400.
        t = TopologyXmlLoader.getTopology("<topology><search-cluster name=\"c\" port=\"9400\"/></topology>");
        assertEquals("c", t.getClusterName());
        assertEquals(topology("x", "localhost:9400").getNodes(), t.getNodes());

        // Servers without a port take the cluster's 9500. A server without a host becomes
        // localhost, and a repeated host gets the next port, giving h:9500, localhost:9500 and
        // h:9501.
        t = TopologyXmlLoader.getTopology("<topology><search-cluster port=\"9500\">"
                + "<search-server host=\"h\"/><search-server/><search-server host=\"h\"/></search-cluster></topology>");
        assertTrue(Topology.fullEquality().equivalent(topology("talsatra-search-cluster", "h:9500", "localhost:9500", "h:9501"), t));
    }

    @Test
    public void rejectsRepeatedServerAndMalformedXml() {
        try {
            // Two entries with the same host and port are refused with IllegalArgumentException.
            TopologyXmlLoader.getTopology(xml("c", "h:9300", "h:9300"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("same host and port"));
        }
        try {
            // Unclosed XML fails with some RuntimeException; the exact type is not checked.
            TopologyXmlLoader.getTopology("<topology><search-cluster>");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void comparesAndPrintsTopologies() {
        Topology ab = topology("c", "a:1", "b:1");
        assertTrue(Topology.fullEquality().equivalent(ab, TopologyXmlLoader.getTopology(xml("c", "a:1", "b:1"))));
        // Equality depends on node order and on the cluster name.
        assertFalse(Topology.fullEquality().equivalent(ab, topology("c", "b:1", "a:1")));
        assertFalse(Topology.fullEquality().equivalent(ab, topology("d", "a:1", "b:1")));
        // With indent 2, each value line starts with two spaces under the class name.
        assertEquals("Topology{\n  clusterName=c\n  nodes=[a:1, b:1]\n}", Topology.multilineToString(2).apply(ab));

        // One node added, one removed, or one swapped for another in a two-node topology are
        // supported changes. Two added, replacing the only node, or renaming the cluster are not.
        assertTrue(TopologyDiff.topologyDiff(ab, topology("c", "a:1", "b:1", "c:1")).isSupportedChange());
        assertTrue(TopologyDiff.topologyDiff(ab, topology("c", "a:1")).isSupportedChange());
        TopologyDiff replaced = TopologyDiff.topologyDiff(ab, topology("c", "a:1", "c:1"));
        assertTrue(replaced.isSupportedChange());
        assertEquals(topology("c", "c:1").getNodes(), replaced.getAddedNodes());
        assertEquals(topology("c", "b:1").getNodes(), replaced.getRemovedNodes());
        assertFalse(TopologyDiff.topologyDiff(ab, topology("c", "a:1", "b:1", "c:1", "d:1")).isSupportedChange());
        assertFalse(TopologyDiff.topologyDiff(topology("c", "a:1"), topology("c", "b:1")).isSupportedChange());
        TopologyDiff renamed = TopologyDiff.topologyDiff(ab, topology("d", "a:1", "b:1"));
        assertTrue(renamed.isClusterNameDifferent());
        assertFalse(renamed.isSupportedChange());
    }

    @Test
    public void watcherReportsSupportedEditsAgainstLastAcceptedTopology() throws Exception {
        final File file = tmp.newFile("talsatra-topology.xml");
        final LinkedBlockingQueue<TopologyDiff> diffs = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<File> changes = new LinkedBlockingQueue<>();
        write(file, xml("c", "a:1"));
        // The initial topology is passed in, so later edits are compared with it and not with what
        // the file held when start ran.
        new TopologyFileWatcher(file, TopologyXmlLoader.getTopology(Files.toString(file, Charsets.UTF_8))) {
            @Override
            protected void onChange(File changed) {
                // Calling super keeps the real parsing and diffing; the queue only records that a
                // change was seen.
                super.onChange(changed);
                changes.add(changed);
            }

            @Override
            protected void onTopologyChange(Topology newTopology, TopologyDiff topologyDiff) {
                diffs.add(topologyDiff);
            }
        }.start();

        // Two nodes added, a renamed cluster, and broken XML each fire onChange but must produce
        // no diff.
        write(file, xml("c", "a:1", "b:1", "c:1"));
        assertEquals(file, changes.poll(10, TimeUnit.SECONDS));
        write(file, xml("d", "a:1", "b:1"));
        assertEquals(file, changes.poll(10, TimeUnit.SECONDS));
        write(file, "<topology");
        assertEquals(file, changes.poll(10, TimeUnit.SECONDS));
        assertNull(diffs.poll());

        // The diff is against a:1, the last topology accepted, not the rejected contents in
        // between, so exactly b:1 is added.
        write(file, xml("c", "a:1", "b:1"));
        TopologyDiff diff = diffs.poll(10, TimeUnit.SECONDS);
        assertTrue(diff.oneNodeAdded());
        assertEquals(topology("c", "b:1").getNodes(), diff.getAddedNodes());
    }

    public static void write(File file, String content) throws IOException {
        // Each write moves the stamp one second past the previous one, so the two-second poll sees
        // a change even when the file system would give two quick writes the same time.
        long before = file.lastModified();
        Files.write(content, file, Charsets.UTF_8);
        file.setLastModified(before + 1000);
    }
}
