/*
 * Starts one local node for the whole class and keeps it and its admin client in static fields
 * shared by every test. The tests check building the node, index and mapping management,
 * health-change logging and listening on action futures. JUnit fixes no order for the test
 * methods, so each test works on its own index names and does not depend on another test's
 * indexes.
 */
package com.talsatra.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsatra.es.client.NodeClientManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.indices.IndexMissingException;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalNodeTest {
    /**
     * As a class rule, the folder exists before startNode runs and is removed only after
     * closeNode, so the node's data and logs live under it for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Node node;
    private static AdminClient admin;

    @BeforeClass
    public static void startNode() {
        // Storage goes under the temporary root, where buildsNodeUnderBaseDirWithoutHttp later
        // finds the data and logs paths.
        node = LocalNodeBuilder.withFilesystemStorage(tmp.getRoot().getPath())
                .settings(ImmutableMap.of("node.name", "library node"))
                .build();
        NodeClientManager clients = new NodeClientManager(node);
        // The manager must hand back the node's own client instance, not a new one.
        assertSame(node.client(), clients.get());
        admin = clients.get().admin();
    }

    @AfterClass
    public static void closeNode() {
        node.close();
    }

    private static Map<String, Object> mapping(String field) {
        return ImmutableMap.<String, Object>of("properties", ImmutableMap.of(field, ImmutableMap.of("type", "string")));
    }

    @Test
    public void buildsNodeUnderBaseDirWithoutHttp() {
        // HTTP info is requested explicitly, so the null from getHttp shows that HTTP is off
        // rather than unasked for; index 0 is the only node.
        NodeInfo info = admin.cluster().prepareNodesInfo().setHttp(true).get().getNodes()[0];
        assertEquals("library node", info.getNode().getName());
        assertNull(info.getHttp());
        assertTrue(new File(tmp.getRoot(), "data").isDirectory());
        // The logs path is the base directory joined with "/logs", compared as a plain string.
        assertEquals(tmp.getRoot() + "/logs", node.settings().get("path.logs"));

        // Each pass blanks one of the two folders. The build must fail with IllegalStateException
        // whose message names the setting with its empty value, e.g. "path.data=,".
        for (String path : new String[] {"data", "logs"}) {
            LocalNodeBuilder b = LocalNodeBuilder.withFilesystemStorage(tmp.getRoot().getPath());
            b = path.equals("data") ? b.dataDir("") : b.logsDir("");
            try {
                b.build();
                fail();
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("folder must be configured") && e.getMessage().contains("path." + path + "=,"));
            }
        }
    }

    @Test
    public void managesIndexes() {
        // Zero shards is refused with IllegalArgumentException before any index is made.
        try {
            IndexManager.createIndex(admin, "books", 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        IndexManager.createIndex(admin, "books", 2);
        assertTrue(IndexManager.existsIndex(admin, "books"));
        assertEquals(2, IndexManager.getIndexMetaData(admin, "books").getNumberOfShards());
        IndexManager.refreshIndex(admin, "books");
        // The interval 30 is stored as "30s", so the number is taken as seconds; disabling stores
        // "-1".
        IndexManager.setBackgroundRefreshInterval(admin, "books", 30);
        assertEquals("30s", IndexManager.getIndexMetaData(admin, "books").getSettings().get("index.refresh_interval"));
        IndexManager.disableBackgroundRefresh(admin, "books");
        assertEquals("-1", IndexManager.getIndexMetaData(admin, "books").getSettings().get("index.refresh_interval"));
        // Settings given as a map are applied to the live index, as the replica count read back
        // shows.
        IndexManager.updateIndexSettings(admin, "books", ImmutableMap.of("index.number_of_replicas", "1"));
        assertEquals(1, IndexManager.getIndexMetaData(admin, "books").getNumberOfReplicas());

        IndexManager.deleteIndex(admin, "books");
        assertFalse(IndexManager.existsIndex(admin, "books"));
        // Deleting an index that no longer exists returns quietly, while reading its metadata
        // throws IllegalStateException.
        IndexManager.deleteIndexIfExists(admin, "books");
        try {
            IndexManager.getIndexMetaData(admin, "books");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void managesMappings() {
        IndexManager.createIndex(admin, "source", 1);
        IndexManager.createIndex(admin, "copy", 1);
        IndexManager.createIndex(admin, "copy2", 1);
        // The first two types come in one call from a type-to-source map and the third through the
        // single-type call; the source index ends with three types.
        MappingManager.putMappings(admin, "source", ImmutableMap.of("a", mapping("x"), "b", mapping("y")));
        MappingManager.putMapping(admin, "source", "c", mapping("z"));

        // An unknown type yields null rather than an exception.
        assertNull(MappingManager.getMapping(admin, "source", "none"));
        MappingMetaData a = MappingManager.getMapping(admin, "source", "a");
        // The stored source nests the mapping under its type name.
        assertEquals("{\"a\":{\"properties\":{\"x\":{\"type\":\"string\"}}}}", a.source().toString());
        // Names that do not exist ("none") are left out of the result, not mapped to null.
        Map<String, MappingMetaData> some = MappingManager.getMappings(admin, "source", ImmutableSet.of("a", "none", "c"));
        assertEquals(ImmutableSet.of("a", "c"), some.keySet());
        ImmutableOpenMap<String, MappingMetaData> all = MappingManager.getMappings(admin, "source");
        assertEquals(3, all.size());

        // The whole map goes to "copy" and only the two-entry subset to "copy2". Asking copy2 for
        // a, b and c then returns only a and c, proving b was not copied.
        MappingManager.putMappingMetaDatas(admin, "copy", all);
        assertEquals(a.source(), MappingManager.getMapping(admin, "copy", "a").source());
        assertEquals(3, MappingManager.getMappings(admin, "copy").size());
        MappingManager.putMappingMetaDatas(admin, "copy2", some);
        assertEquals(ImmutableSet.of("a", "c"), MappingManager.getMappings(admin, "copy2", ImmutableSet.of("a", "b", "c")).keySet());
    }

    @Test
    public void logsHealthChangesAtInfo() {
        final List<String> infos = new ArrayList<>();
        // Collects the rendered text of INFO events from the listener's logger so that the test
        // can count the health messages.
        Logger.getLogger(HealthStatusLoggingListener.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                if (event.getLevel() == Level.INFO) {
                    infos.add(event.getRenderedMessage());
                }
            }

            @Override
            public void close() {}

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        // The index is created first so that its replica setting can later move the health from
        // green to yellow.
        IndexManager.createIndex(admin, "health", 1);
        ClusterState green = admin.cluster().prepareState().get().getState();
        // After the constructor and an event whose new and previous states are the same green
        // state, exactly one INFO line must exist.
        HealthStatusLoggingListener listener = new HealthStatusLoggingListener(green);
        listener.clusterChanged(new ClusterChangedEvent("test", green, green));
        assertEquals(1, infos.size());

        // One replica cannot be placed on this single node, so the new state is yellow. It is
        // passed with the old green state as the previous one, and the second line reports GREEN
        // to YELLOW.
        IndexManager.updateIndexSettings(admin, "health", ImmutableMap.of("index.number_of_replicas", "1"));
        listener.clusterChanged(new ClusterChangedEvent("test", admin.cluster().prepareState().get().getState(), green));
        IndexManager.deleteIndex(admin, "health");
        // The count is checked after the deletion, so it also shows no further INFO line from that
        // logger by then.
        assertEquals(2, infos.size());
        assertTrue(infos.get(1), infos.get(1).contains("Status changed from [GREEN] to [YELLOW]"));
    }

    @Test
    public void adapterListensOnActionFutures() throws Exception {
        // Counted down by the listener; the await below fails the test if the listener never runs
        // within 10 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        ListenableActionFutureAdapter<IndicesExistsResponse> exists =
                new ListenableActionFutureAdapter<>(admin.indices().prepareExists("none").execute());
        // With a direct executor the listener runs on the thread that completes the future, or at
        // once if it is already done.
        exists.addListener(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        }, MoreExecutors.directExecutor());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(exists.get().isExists());

        // Deleting a missing index fails the future; get wraps the IndexMissingException cause in
        // an ExecutionException.
        ListenableActionFutureAdapter<DeleteIndexResponse> delete =
                new ListenableActionFutureAdapter<>(admin.indices().prepareDelete("none").execute());
        try {
            delete.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IndexMissingException);
        }
    }
}
