// Stand-in for the Paper server API (not the real server): a metadata value fixed at creation.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public int asInt() {
        // A numeric string gives 0 here, where Bukkit parses it, so "5" yields 5 there.
        return value instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public float asFloat() {
        return value instanceof Number n ? n.floatValue() : 0f;
    }

    @Override
    public double asDouble() {
        return value instanceof Number n ? n.doubleValue() : 0.0;
    }

    @Override
    public long asLong() {
        return value instanceof Number n ? n.longValue() : 0L;
    }

    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return n.intValue() != 0;
        return value instanceof String s && Boolean.parseBoolean(s);
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public void invalidate() {
    }
}
