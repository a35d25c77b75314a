package net.lorletix.games.core.command;

import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Elenco di tutti i comandi del plugin.
 * {@link #add} raccoglie i comandi scartando nomi e alias gia' rivendicati
 * (annotati in {@link #conflicts}); {@link #flush} li consegna al registrar di Paper.
 */
public final class CommandRegistry {

    private final Map<String, ShadowCommand> pending = new LinkedHashMap<>();
    private final Map<String, String> claimed = new LinkedHashMap<>();
    private final List<String> conflicts = new ArrayList<>();
    private int registered;

    public void add(ShadowCommand command) {
        if (command == null) return;
        // Names and aliases are compared in lowercase, so /Foo and /foo collide.
        String key = command.name().toLowerCase(Locale.ROOT);
        String owner = claimed.get(key);
        // The first command added wins. A later command with the same name is dropped whole,
        // aliases included.
        if (owner != null) {
            conflicts.add("/" + key + " e' gia' registrato da /"
                    + owner + ": il secondo e' stato scartato.");
            return;
        }
        Set<String> usable = new LinkedHashSet<>();
        for (String alias : command.aliases()) {
            String lower = alias.toLowerCase(Locale.ROOT);
            // An alias is refused if it matches any name or alias already claimed by an earlier
            // command.
            if (claimed.containsKey(lower)) {
                conflicts.add("l'alias /" + lower + " di /" + key
                        + " is already taken by /" + claimed.get(lower) + ": alias scartato.");
                continue;
            }
            usable.add(lower);
        }
        // il comando tiene solo gli alias non gia' rivendicati da altri
        command.retainAliases(usable);
        claimed.put(key, key);
        for (String alias : usable) claimed.put(alias, key);
        pending.put(key, command);
    }

    /**
     * @return conflitti di nomi rilevati al momento dell'add.
     */
    public List<String> conflicts() {
        return conflicts;
    }

    public void flush(Commands registrar) {
        // The counter is reset, but pending is not cleared. A second flush registers every command
        // again.
        registered = 0;
        for (ShadowCommand command : pending.values()) {
            registrar.register(command.name(), command.descriptionText(), command.aliases(), command);
            registered++;
        }
    }

    public int registeredCount() {
        return registered;
    }

    public int pendingCount() {
        return pending.size();
    }

    public ShadowCommand get(String name) {
        // Only command names are looked up here, not aliases.
        return pending.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, ShadowCommand> all() {
        return pending;
    }
}
