package net.lorletix.games.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.GamesCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base per ogni comando: wiring di permessi, tab-completion a prefisso,
 * cattura delle eccezioni e canale messaggi verso il giocatore.
 *
 * <p>L'esecuzione e' final: le sottoclassi implementano solo {@link #run} e
 * {@link #complete}. Un errore previsto si segnala con
 * {@link CommandFailure}; qualunque altra eccezione viene riportata agli errori
 * del core e al mittente resta un messaggio con l'id restituito.
 */
public abstract class ShadowCommand implements BasicCommand {

    protected final GamesCore core;

    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String permission;
    /** descrizione di fallback quando la lingua non definisce la chiave command.desc.<name> */
    private String description = "";
    private boolean playerOnly;

    protected ShadowCommand(GamesCore core, String name) {
        this.core = core;
        this.name = name;
    }

    protected ShadowCommand aliases(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                // Aliases are stored in lowercase; null or blank values are ignored.
                aliases.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return this;
    }

    protected ShadowCommand permission(String node) {
        this.permission = node;
        return this;
    }

    protected ShadowCommand description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    protected ShadowCommand playerOnly() {
        this.playerOnly = true;
        return this;
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    /**
     * Descrizione del comando: la lingua ha la precedenza, la stringa del
     * builder e' il fallback.
     */
    public String descriptionText() {
        String key = "command.desc." + name;
        // If messages() is not available yet, the builder description is used.
        String translated = core.messages() == null ? null : core.messages().stringOrNull(key);
        return translated != null && !translated.isBlank() ? translated : description;
    }

    /** Tiene solo gli alias rivendicati con successo (vedi {@link CommandRegistry#add}). */
    void retainAliases(Collection<String> usable) {
        aliases.retainAll(usable);
    }

    public String permission() {
        return permission;
    }

    public boolean canUse(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    protected abstract void run(CommandCtx ctx);

    /**
     * Tab-completion; le eccezioni lanciate qui vengono ingoiate e danno lista vuota.
     */
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }

    // --- dispatch ---

    @Override
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // The player-only check runs before the permission check. A console sender therefore gets
        // the player-only message even without the permission. Neither early return is profiled.
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }
        CommandCtx ctx = new CommandCtx(core, source, args);
        long started = System.nanoTime();
        try {
            run(ctx);
        } catch (CommandFailure failure) {
            // A CommandFailure with a null key ends the command without any message.
            if (failure.messageKey() != null) {
                core.messages().send(sender, failure.messageKey(), failure.placeholders());
            }
        } catch (Exception e) {
            String id = core.errors().report(e, "command:" + name);
            core.messages().send(sender, "command.internal-error", "id", id);
        } finally {
            // The time is recorded for success, expected failure and internal error alike.
            core.profiler().record("command:" + name, System.nanoTime() - started);
        }
    }

    /**
     * Tab-completion col filtro a prefisso applicato una sola volta per tutti
     * i comandi. I valori null vengono scartati.
     */
    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        // Without the permission there are no suggestions. playerOnly is not checked here.
        if (permission != null && !source.getSender().hasPermission(permission)) {
            return List.of();
        }
        // The last argument is the one being typed. For args ["kick", "St"], index is 1 and
        // partial is "St". With no args, index is 0 and partial is "".
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            List<String> raw = complete(new CommandCtx(core, source, args), index, partial);
            // A null result throws inside the try and becomes an empty list.
            if (raw.isEmpty()) return raw;
            String lower = partial.toLowerCase(Locale.ROOT);
            List<String> filtered = new ArrayList<>(raw.size());
            for (String value : raw) {
                // The prefix match ignores case, so "st" keeps "Steve".
                if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                    filtered.add(value);
                }
            }
            return filtered;
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Errore previsto con chiave messaggio localizzata, senza stack trace. */
    public static final class CommandFailure extends RuntimeException {
        private final String messageKey;
        private final Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // Suppression and the stack trace are disabled, so throwing this is cheap enough for
            // normal control flow.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            this.placeholders = placeholders;
        }

        public String messageKey() {
            return messageKey;
        }

        public Object[] placeholders() {
            return placeholders;
        }
    }
}
