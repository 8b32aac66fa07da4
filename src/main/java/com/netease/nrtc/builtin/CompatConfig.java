package com.netease.nrtc.builtin;

import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.config.ConfigParser;
import com.netease.nrtc.config.JsonConfigParser;

/**
 * Names one compat source and its priority: a lower order wins over a higher one. parser reads the
 * source's file or download (null for sources built in code); sectionParser checks the values of a
 * profile section against ConfigKeys when the section is loaded.
 */
public class CompatConfig implements Comparable<CompatConfig> {
    public final String name;
    public final int order;
    public final ConfigParser parser;
    public final ConfigParser sectionParser;

    public CompatConfig(String name, int order, ConfigParser parser) {
        this.name = name;
        this.order = order;
        this.parser = parser;
        // Without a parser, sections are still checked with a JSON parser over the ConfigKeys
        // values.
        this.sectionParser = parser != null ? parser : new JsonConfigParser(ConfigKeys.valueProvider);
    }

    @Override
    public int compareTo(CompatConfig other) {
        return Integer.compare(order, other.order);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompatConfig)) {
            return false;
        }
        CompatConfig other = (CompatConfig) o;
        // Equal only with the same name and order. compareTo looks at order alone, so two sources
        // of one order sort as ties yet stay unequal.
        return order == other.order && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares.
        return name.hashCode() * 31 + order;
    }
}
