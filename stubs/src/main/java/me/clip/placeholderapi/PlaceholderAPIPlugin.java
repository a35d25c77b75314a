/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/** The PlaceholderAPI plug-in: the runtime loads it under the name "PlaceholderAPI" so others see it installed. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
}
