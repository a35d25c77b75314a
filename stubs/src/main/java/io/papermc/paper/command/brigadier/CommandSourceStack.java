/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a command. */
public class CommandSourceStack {

    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }
}
