/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

/** A command taking the arguments as typed after the label. */
public interface BasicCommand {

    void execute(CommandSourceStack source, String[] args);

    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    default boolean canUse(CommandSender sender) {
        String permission = permission();
        return permission == null || sender.hasPermission(permission);
    }

    default String permission() {
        return null;
    }
}
