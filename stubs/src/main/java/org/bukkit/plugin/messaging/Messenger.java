/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plug-in message channels: outgoing registrations per plug-in, incoming listeners per channel. */
public class Messenger {

    private record Incoming(Plugin plugin, PluginMessageListener listener) { }

    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final Map<String, List<Incoming>> incoming = new ConcurrentHashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, k -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<String> channels = outgoing.get(plugin);
        if (channels != null) channels.remove(channel);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(new Incoming(plugin, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        List<Incoming> list = incoming.get(channel);
        if (list != null) list.removeIf(in -> in.plugin() == plugin && in.listener() == listener);
    }

    /** Hands a message that arrived for a player to the listeners of its channel. */
    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        for (Incoming in : incoming.getOrDefault(channel, List.of())) {
            in.listener().onPluginMessageReceived(channel, player, message);
        }
    }
}
