/*
 * Wraps one command run's source and argument array, and gives typed reads of single arguments.
 * ShadowCommand builds a new instance for each execute and suggest call. A read that is absent
 * returns the caller's fallback, while one that is present but invalid throws CommandFailure with
 * a message key and placeholder pairs. execute sends that key to the sender, and suggest turns any
 * exception into an empty list.
 */
package net.lorletix.games.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Contesto di un'esecuzione: argomenti e letture tipizzate.
 * Le letture che falliscono lanciano {@link ShadowCommand.CommandFailure},
 * catturata dal dispatcher che invia il messaggio d'errore: i comandi quindi
 * leggono in linea, senza controlli diramanti.
 */
public final class CommandCtx {

    private final GamesCore core;
    private final CommandSourceStack source;
    private final String[] args;

    CommandCtx(GamesCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // A null array becomes an empty one, so size, has and rest work without null checks.
        this.args = args == null ? new String[0] : args;
    }

    public GamesCore core() {
        return core;
    }

    public CommandSourceStack source() {
        return source;
    }

    public CommandSender sender() {
        return source.getSender();
    }

    /**
     * Non-player senders, such as the console, end the command with the "command.player-only"
     * message.
     */
    public Player player() {
        if (source.getSender() instanceof Player player) return player;
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    public Player playerOrNull() {
        return source.getSender() instanceof Player player ? player : null;
    }

    public boolean isPlayer() {
        return source.getSender() instanceof Player;
    }

    public String[] args() {
        return args;
    }

    public int size() {
        return args.length;
    }

    /**
     * A blank token counts as absent, just like an index past the end.
     */
    public boolean has(int index) {
        return index < args.length && !args[index].isBlank();
    }

    /** Argomento grezzo, null se non dato. */
    public String str(int index) {
        // Blank tokens also give null here, because has rejects them.
        return has(index) ? args[index] : null;
    }

    public String str(int index, String fallback) {
        return has(index) ? args[index] : fallback;
    }

    public String lower(int index, String fallback) {
        return has(index) ? args[index].toLowerCase(Locale.ROOT) : fallback;
    }

    /** Tutti gli argomenti a partire da index, uniti da spazio. */
    public String rest(int index) {
        // An index at or past the end gives an empty string. For example, args ["a","b","c"] with
        // rest(1) gives "b c".
        if (index >= args.length) return "";
        return String.join(" ", Arrays.copyOfRange(args, index, args.length));
    }

    public int intOr(int index, int fallback) {
        if (!has(index)) return fallback;
        try {
            // Surrounding spaces are trimmed, so " 5" reads as 5.
            return Integer.parseInt(args[index].trim());
        } catch (NumberFormatException e) {
            // The untrimmed raw token goes into the "value" placeholder.
            throw new ShadowCommand.CommandFailure("command.not-a-number", "value", args[index]);
        }
    }

    public double doubleOr(int index, double fallback) {
        if (!has(index)) return fallback;
        try {
            // A comma is accepted as the decimal separator, so "2,5" reads as 2.5.
            return Double.parseDouble(args[index].trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new ShadowCommand.CommandFailure("command.not-a-number", "value", args[index]);
        }
    }

    /** Durata letta con TimeUtil; lancia se presente ma non valida. */
    public Duration durationOr(int index, Duration fallback) {
        if (!has(index)) return fallback;
        // TimeUtil.parse signals an invalid duration with null, which is turned into a failure
        // here.
        Duration parsed = TimeUtil.parse(args[index]);
        if (parsed == null) {
            throw new ShadowCommand.CommandFailure("command.not-a-duration", "value", args[index]);
        }
        return parsed;
    }

    /** Giocatore online per nome; lancia se assente o non trovato. */
    public Player onlinePlayer(int index) {
        // A missing or blank argument throws "command.player-missing" before any lookup.
        String name = str(index);
        if (name == null) throw new ShadowCommand.CommandFailure("command.player-missing");
        // The name must match an online player exactly. A partial name gives
        // "command.player-not-found".
        Player found = Bukkit.getPlayerExact(name);
        if (found == null) {
            throw new ShadowCommand.CommandFailure("command.player-not-found", "player", name);
        }
        return found;
    }

    /** Giocatore per nome, online se presente, altrimenti OfflinePlayer; lancia se il nome manca. */
    public OfflinePlayer anyPlayer(int index) {
        String name = str(index);
        if (name == null) throw new ShadowCommand.CommandFailure("command.player-missing");
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        // The offline lookup is used only when no online player matches exactly.
        return Bukkit.getOfflinePlayer(name);
    }

    // --- messaggi ---

    public void reply(String key, Object... placeholders) {
        // Placeholders are passed to the message service as given, in name and value pairs.
        core.messages().send(sender(), key, placeholders);
    }

    public void replyRaw(String line) {
        core.messages().raw(sender(), line);
    }

    public void fail(String key, Object... placeholders) {
        // Throws every time, so code after a fail call never runs.
        throw new ShadowCommand.CommandFailure(key, placeholders);
    }

    public boolean permission(String node) {
        return sender().hasPermission(node);
    }

    /**
     * Unlike permission, a missing node ends the command, with the node in the "perm" placeholder.
     */
    public void require(String node) {
        if (!sender().hasPermission(node)) {
            throw new ShadowCommand.CommandFailure("command.no-permission", "perm", node);
        }
    }
}
