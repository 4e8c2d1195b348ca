/*
 * Compares an old and a new Topology by node set: nodes only in the new one are added, nodes only
 * in the old one are removed, and the cluster names are compared separately. Predicates classify
 * the change as none, one added, one removed or one replaced. isSupportedChange accepts exactly
 * those single-node changes, except a replacement when the old topology had one node. The
 * cluster-name flag plays no part in any of the predicates.
 */
package com.talsatra.es.topology;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * Represents the difference between two {@link com.talsatra.es.topology.Topology topologies}.
 * <p>
 * Is safely immutable, because its only source of mutation, the {@link Topology} passed
 * in, is itself immutable.
 */
@Immutable
public final class TopologyDiff {
    private final ImmutableSet<HostAndPort> addedNodes;
    private final ImmutableSet<HostAndPort> removedNodes;
    private final boolean isClusterNameDifferent;
    /**
     * Used only for its node count in isSupportedChange.
     */
    private final Topology oldTopology; // needed to judge whether a change is supported

    private TopologyDiff(ImmutableSet<HostAndPort> addedNodes,
                         ImmutableSet<HostAndPort> removedNodes,
                         boolean isClusterNameDifferent,
                         Topology oldTopology) {
        this.addedNodes = Preconditions.checkNotNull(addedNodes);
        this.removedNodes = Preconditions.checkNotNull(removedNodes);
        this.isClusterNameDifferent = isClusterNameDifferent;
        this.oldTopology = Preconditions.checkNotNull(oldTopology);
    }

    public static TopologyDiff topologyDiff(Topology oldTopology, Topology newTopology) {
        // Sets.difference gives a live view, which immutableCopy freezes. With old {a, b} and new
        // {b, c}, added is {c} and removed is {a}.
        ImmutableSet<HostAndPort> addedNodes = Sets.difference(newTopology.getNodes(), oldTopology.getNodes()).immutableCopy();
        ImmutableSet<HostAndPort> removedNodes = Sets.difference(oldTopology.getNodes(), newTopology.getNodes()).immutableCopy();
        boolean isClusterNameDifferent = !Objects.equals(oldTopology.getClusterName(), newTopology.getClusterName());
        return new TopologyDiff(addedNodes, removedNodes, isClusterNameDifferent, oldTopology);
    }

    public ImmutableSet<HostAndPort> getAddedNodes() {
        return addedNodes;
    }

    public ImmutableSet<HostAndPort> getRemovedNodes() {
        return removedNodes;
    }

    public boolean isClusterNameDifferent() {
        return isClusterNameDifferent;
    }

    public boolean noChangeMade() {
        // A cluster name change with identical nodes still counts as no change.
        return addedNodes.isEmpty() && removedNodes.isEmpty();
    }

    public boolean oneNodeAdded() {
        // Exactly one added and none removed; an empty diff matches none of the three one-node
        // predicates.
        return addedNodes.size() == 1 && removedNodes.isEmpty();
    }

    public boolean oneNodeRemoved() {
        return addedNodes.isEmpty() && removedNodes.size() == 1;
    }

    public boolean oneNodeReplaced() {
        return addedNodes.size() == 1 && removedNodes.size() == 1;
    }

    public boolean isSupportedChange() {
        // && binds tighter than ||, so the size check limits only replacement. Old {a} to new {b}
        // is unsupported, old {a, b} to new {a, c} is supported, and two nodes added is
        // unsupported.
        return oneNodeAdded() ||
                oneNodeRemoved() ||
                oneNodeReplaced() && oldTopology.getNodes().size() != 1;
    }
}
