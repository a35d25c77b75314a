/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.scoreboard;

/** View of one entry's score in one objective. */
public class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public Objective getObjective() { return objective; }

    public String getEntry() { return entry; }

    public int getScore() { return objective.scores().getOrDefault(entry, 0); }

    public void setScore(int score) { objective.scores().put(entry, score); }

    public boolean isScoreSet() { return objective.scores().containsKey(entry); }
}
