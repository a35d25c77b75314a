/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.event;

/** Events declare one; dispatch itself is kept by the PluginManager. */
public class HandlerList {
}
