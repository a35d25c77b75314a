/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player known by name/UUID, online or not (Bukkit.getOfflinePlayer); Player implements it. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}
