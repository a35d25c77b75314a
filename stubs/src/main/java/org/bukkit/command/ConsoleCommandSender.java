/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;

/** The server console (Bukkit.getConsoleSender()): holds every permission, prints "[console] <text>". */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        for (String line : PlainTextComponentSerializer.plainText().serialize(message).split("\n", -1)) {
            Bukkit.getServer().print("[console] " + line);
        }
    }
}
