/*
 * Immutable event reporting a change to one player's named stat as a signed delta within one game.
 */
package net.lorletix.games.api.event;

import java.util.UUID;

/** Una stat di partita aggiornata di un player. */
public final class GameStatEvent extends GameEvent {
    private final UUID player;
    private final String stat;
    private final long delta;

    public GameStatEvent(UUID player, String game, String stat, long delta) {
        // Match id is always 0, so a stat update names its game but no match.
        super(0, game);
        this.player = player;
        this.stat = stat;
        this.delta = delta;
    }

    public UUID player() { return player; }
    public String stat() { return stat; }
    public long delta() { return delta; }
}
