/*
 * Holds an immutable cluster description: a required cluster name and an insertion-ordered set of
 * host-and-port nodes, assembled through Builder. build copies the builder's node set, so later
 * builder calls don't change an already built Topology. fullEquality compares the name and the
 * nodes in iteration order, and multilineToString renders both fields at a given indent.
 */
package com.talsatra.es.topology;

import com.talsatra.dl.core.base.MultilineToStringHelper;
import com.talsatra.dl.core.base.ToStringFunction;
import com.google.common.base.Equivalence;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.net.HostAndPort;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

/**
 * The state of the cluster, immutable.
 */
@Immutable
public final class Topology {
    private final String clusterName;
    private final ImmutableSet<HostAndPort> nodes;

    private Topology(final Builder builder) {
        // A builder with no cluster name set fails here with NullPointerException; nodes is never
        // null, because the builder starts with an empty set.
        clusterName = Objects.requireNonNull(builder.clusterName);
        // The copy keeps insertion order; duplicates were already collapsed by the builder's
        // LinkedHashSet.
        nodes = ImmutableSet.copyOf(Objects.requireNonNull(builder.nodes));
    }

    public String getClusterName() {
        return clusterName;
    }

    public ImmutableSet<HostAndPort> getNodes() {
        return nodes;
    }

    public ImmutableSet<HostAndPort> getNodesFiltered(final Predicate<HostAndPort> predicate) {
        // Returns a new set on each call, with the matching nodes in their original order.
        return ImmutableSet.copyOf(Iterables.filter(nodes, predicate));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String clusterName;
        /**
         * Successive nodes(...) calls append, and repeats are ignored: nodes(a, b).nodes(b, c)
         * yields [a, b, c].
         */
        private Set<HostAndPort> nodes = new LinkedHashSet<>();

        private Builder() {}

        public Builder clusterName(final String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        public Builder nodes(final HostAndPort... nodes) {
            this.nodes.addAll(Arrays.asList(nodes));
            return this;
        }

        public Topology build() {
            return new Topology(this);
        }
    }

    /**
     * Topology does not override equals or hashCode, so plain equals compares identity; this
     * Equivalence compares content.
     */
    private static final Equivalence<Topology> fullEquality = new Equivalence<Topology>() {
        @Override
        protected boolean doEquivalent(final Topology a, final Topology b) {
            // pairwise compares element by element in iteration order, so node sets [a, b] and [b,
            // a] are not equivalent here, even though the sets themselves are equal.
            return Objects.equals(a.clusterName, b.clusterName) &&
                    Equivalence.equals().<HostAndPort>pairwise().equivalent(a.nodes, b.nodes);
        }

        @Override
        protected int doHash(final Topology a) {
            // The set hash ignores order, so every pair judged equivalent still hashes alike.
            return Objects.hash(a.clusterName, a.nodes);
        }
    };

    public static Equivalence<Topology> fullEquality() {
        return fullEquality;
    }

    private static class TopologyMultilineToStringFunction extends ToStringFunction<Topology> {
        private final int indent;

        public TopologyMultilineToStringFunction(final int indent) {
            this.indent = indent;
        }

        @Override
        public String doToString(final Topology t) {
            return MultilineToStringHelper.of(t, indent)
                    .add("clusterName", t.clusterName)
                    .add("nodes", t.nodes)
                    .toString();
        }
    }

    /**
     * Builds a new function for each call.
     */
    public static ToStringFunction<Topology> multilineToString(final int indent) {
        return new TopologyMultilineToStringFunction(indent);
    }
}
