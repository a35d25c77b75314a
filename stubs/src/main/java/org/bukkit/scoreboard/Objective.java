/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final Criteria criteria;
    private Component displayName;
    private DisplaySlot slot;
    private final Map<String, Integer> scores = new LinkedHashMap<>();

    Objective(Scoreboard scoreboard, String name, Criteria criteria, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
    }

    public Scoreboard getScoreboard() { return scoreboard; }

    public String getName() { return name; }

    public Criteria getTrackedCriteria() { return criteria; }

    public Component displayName() { return displayName; }

    public void displayName(Component displayName) { this.displayName = displayName; }

    /**
     * Still gives the old slot after another objective takes it, whereas Bukkit asks the
     * scoreboard and then gives null.
     */
    public DisplaySlot getDisplaySlot() { return slot; }

    public void setDisplaySlot(DisplaySlot slot) {
        this.slot = slot;
        scoreboard.display(this, slot);
    }

    public Score getScore(String entry) { return new Score(this, entry); }

    Map<String, Integer> scores() { return scores; }
}
