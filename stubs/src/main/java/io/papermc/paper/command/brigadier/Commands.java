/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package io.papermc.paper.command.brigadier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;

/**
 * The command registrar: label and aliases -> command. The runtime dispatches typed lines with
 * {@link #dispatch} and completions with {@link #suggest}.
 */
public class Commands {

    /** One registered command. */
    public record Registered(String label, String description, List<String> aliases, BasicCommand command) { }

    private final Map<String, Registered> byName = new LinkedHashMap<>();

    /** Registers under the label and every alias not yet taken; returns the names it got. */
    public synchronized Set<String> register(String label, String description, Collection<String> aliases,
                                             BasicCommand command) {
        Registered registered = new Registered(label.toLowerCase(Locale.ROOT), description,
                List.copyOf(aliases), command);
        Set<String> taken = new LinkedHashSet<>();
        byName.put(registered.label(), registered);
        taken.add(registered.label());
        for (String alias : aliases) {
            String key = alias.toLowerCase(Locale.ROOT);
            if (byName.containsKey(key) && !byName.get(key).label().equals(registered.label())) continue;
            byName.put(key, registered);
            taken.add(key);
        }
        return taken;
    }

    /** The command for a label or alias (case-insensitive), or null. */
    public synchronized Registered get(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Every registered command once, in registration order. */
    public synchronized List<Registered> all() {
        return new ArrayList<>(new LinkedHashSet<>(byName.values()));
    }

    /**
     * Runs a line as typed without the slash ("sg status"). False when no command has the label;
     * to a sender the command refuses (canUse) it does not exist, as on Paper.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        Registered registered = get(parts[0]);
        if (registered == null) return false;
        if (!registered.command().canUse(sender)) {
            sender.sendMessage("Unknown or incomplete command, see below for error");
            return true;
        }
        registered.command().execute(new CommandSourceStack(sender), Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** Completions for a partly typed line ("sg st"); the last argument is the one being typed. */
    public Collection<String> suggest(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        Registered registered = get(parts[0]);
        if (registered == null || !registered.command().canUse(sender)) return List.of();
        return registered.command().suggest(new CommandSourceStack(sender), Arrays.copyOfRange(parts, 1, parts.length));
    }
}
