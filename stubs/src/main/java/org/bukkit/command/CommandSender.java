/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: a player or the console. Adventure messages come through Audience. */
public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
