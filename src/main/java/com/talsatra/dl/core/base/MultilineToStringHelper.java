package com.talsatra.dl.core.base;

import com.google.common.base.Strings;

/**
 * Builds a toString with one {@code name=value} line per value, e.g.
 * <pre>
 * Topology{
 *   clusterName=search
 * }
 * </pre>
 */
public final class MultilineToStringHelper {
    private final StringBuilder sb;
    private final String indent;

    private MultilineToStringHelper(Object self, int indent) {
        this.sb = new StringBuilder(self.getClass().getSimpleName()).append("{\n");
        this.indent = Strings.repeat(" ", indent);
    }

    /**
     * Starts the string of self, whose value lines are indented by indent spaces.
     */
    public static MultilineToStringHelper of(Object self, int indent) {
        return new MultilineToStringHelper(self, indent);
    }

    public MultilineToStringHelper add(String name, Object value) {
        sb.append(indent).append(name).append('=').append(value).append('\n');
        return this;
    }

    @Override
    public String toString() {
        return sb + "}";
    }
}
