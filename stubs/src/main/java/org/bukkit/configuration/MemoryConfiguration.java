/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.configuration;

/** A root section held in memory. */
public class MemoryConfiguration extends ConfigurationSection {

    public MemoryConfiguration() {
        super();
    }
}
