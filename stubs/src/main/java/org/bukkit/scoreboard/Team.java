/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();
    private NamedTextColor color;
    private boolean allowFriendlyFire = true;

    Team(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /**
     * An entry added here stays on any other team of the scoreboard too, whereas Bukkit moves it,
     * as an entry has one team.
     */
    public void addEntry(String entry) { entries.add(entry); }

    public boolean removeEntry(String entry) { return entries.remove(entry); }

    public boolean hasEntry(String entry) { return entries.contains(entry); }

    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }

    public Component prefix() { return prefix; }

    public void prefix(Component prefix) { this.prefix = prefix == null ? Component.empty() : prefix; }

    public Component suffix() { return suffix; }

    public void suffix(Component suffix) { this.suffix = suffix == null ? Component.empty() : suffix; }

    public NamedTextColor color() { return color; }

    public void color(NamedTextColor color) { this.color = color; }

    public boolean allowFriendlyFire() { return allowFriendlyFire; }

    public void setAllowFriendlyFire(boolean enabled) { this.allowFriendlyFire = enabled; }
}
