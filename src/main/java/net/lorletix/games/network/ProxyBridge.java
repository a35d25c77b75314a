package net.lorletix.games.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.lorletix.games.GamesCore;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Ponte verso Velocity/BungeeCord.
 *
 * <p>Per i trasferimenti fra server del network si usa il canale
 * {@code BungeeCord} del proxy ({@code Connect}, {@code GetServer}).</p>
 *
 * <p>Qui sta quindi solo quello: costruire il payload giusto e inviarlo sul
 * canale, usando un giocatore online come portatore.</p>
 */
public final class ProxyBridge implements PluginMessageListener {

    /**
     * Both Velocity and BungeeCord accept messages on this legacy channel name.
     */
    private static final String CHANNEL = "BungeeCord";

    private final GamesCore core;
    private boolean registered;
    private volatile boolean proxySeen;
    private volatile String proxyName;

    public ProxyBridge(GamesCore core) {
        this.core = core;
    }

    /** Registra i canali BungeeCord in entrambe le direzioni. */
    public void start() {
        try {
            // If either registration throws, registered stays false and stop() skips both
            // unregister calls.
            core.bukkit().getServer().getMessenger().registerOutgoingPluginChannel(core.plugin(), CHANNEL);
            core.bukkit().getServer().getMessenger().registerIncomingPluginChannel(core.plugin(), CHANNEL, this);
            registered = true;
        } catch (Exception e) {
            core.log().warning("Proxy channel not registered: " + e.getMessage());
        }
    }

    /** Rimuove i canali registrati. */
    public void stop() {
        if (!registered) return;
        try {
            core.bukkit().getServer().getMessenger().unregisterOutgoingPluginChannel(core.plugin(), CHANNEL);
            core.bukkit().getServer().getMessenger().unregisterIncomingPluginChannel(core.plugin(), CHANNEL, this);
        } catch (Exception ignored) {}
    }

    /** Vero se è arrivato almeno un messaggio leggibile dal proxy. */
    public boolean isProxySeen() { return proxySeen; }

    /** Il nome del server, così come l'ha comunicato il proxy. */
    public String proxyName() { return proxyName; }

    /**
     * Manda {@code player} su {@code server}. Il giocatore fa da carrier e
     * deve essere online.
     *
     * @return true se il payload è effettivamente partito
     */
    public boolean send(Player player, String server) {
        if (player == null || !player.isOnline()) return false;
        if (server == null || server.isBlank()) return false;
        // Payload: stringa "Connect" + nome server.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // writeUTF writes a two-byte length followed by modified UTF-8, the string framing the
            // proxy reads on this channel.
            out.writeUTF("Connect");
            out.writeUTF(server);
        } catch (IOException e) {
            return false;
        }
        // Plugin messages travel over a player's connection, which is why an online carrier is
        // required.
        player.sendPluginMessage(core.plugin(), CHANNEL, bytes.toByteArray());
        return true;
    }

    /**
     * Chiede al proxy il nome del server con {@code GetServer}. Il risultato torna
     * via {@link #onPluginMessageReceived}.
     *
     * <p>Il carrier serve anche qui: senza un giocatore non si inviano pacchetti.</p>
     */
    public void requestName(Player carrier) {
        // With no online carrier the request is silently dropped and proxyName stays unchanged.
        if (carrier == null || !carrier.isOnline()) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("GetServer");
        } catch (IOException e) {
            return;
        }
        carrier.sendPluginMessage(core.plugin(), CHANNEL, bytes.toByteArray());
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel)) return;
        // Si legge il sottocanale per sapere se è la risposta a `GetServer`.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            String sub = in.readUTF();
            // Set for any readable subchannel, before it is known whether this is a GetServer
            // reply.
            proxySeen = true;
            if (sub.equals("GetServer")) {
                // The GetServer reply carries the server name as the next UTF string.
                proxyName = in.readUTF();
            }
        } catch (IOException ignored) {
            // Payload illeggibile: si ignora.
        }
    }
}
