/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> slots = new EnumMap<>(DisplaySlot.class);

    /**
     * No null check is made on the name or criteria before storing the objective here, unlike
     * Paper, which rejects a null name or criteria with IllegalArgumentException.
     */
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective objective = new Objective(this, name, criteria, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective getObjective(DisplaySlot slot) { return slots.get(slot); }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(name);
        teams.put(name, team);
        return team;
    }

    public Team getTeam(String name) { return teams.get(name); }

    /** Every entry that has a score in some objective. */
    public Set<String> getEntries() {
        Set<String> out = new LinkedHashSet<>();
        for (Objective objective : objectives.values()) out.addAll(objective.scores().keySet());
        return out;
    }

    public void resetScores(String entry) {
        for (Objective objective : objectives.values()) objective.scores().remove(entry);
    }

    void display(Objective objective, DisplaySlot slot) {
        slots.values().remove(objective);
        if (slot != null) slots.put(slot, objective);
    }
}
