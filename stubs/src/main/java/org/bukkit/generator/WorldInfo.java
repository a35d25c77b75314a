/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.generator;

/** What a generator learns about the world it fills (World is one). */
public interface WorldInfo {
}
