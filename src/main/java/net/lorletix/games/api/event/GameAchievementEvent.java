/*
 * Immutable event reporting that a player, by UUID, reached an achievement with a tier and display
 * name; each accessor returns its constructor value unchanged.
 */
package net.lorletix.games.api.event;

import java.util.UUID;

public final class GameAchievementEvent extends GameEvent {
    private final UUID player;
    private final String achievement;
    private final int tier;
    private final String displayName;

    public GameAchievementEvent(UUID player, String achievement, int tier, String displayName) {
        // Passes match id 0 and game "*", so this event is bound to no match and to no single
        // game.
        super(0, "*");
        this.player = player;
        this.achievement = achievement;
        this.tier = tier;
        this.displayName = displayName;
    }

    public UUID player() { return player; }
    public String achievement() { return achievement; }
    public int tier() { return tier; }
    public String displayName() { return displayName; }
}
