/*
 * Abstract base for the game events: it stores the match id and game id each subclass passes up,
 * and gives them all one static HandlerList.
 */
package net.lorletix.games.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public abstract class GameEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final long matchId;
    private final String game;

    protected GameEvent(long matchId, String game) {
        this.matchId = matchId;
        this.game = game;
    }

    /** Id della partita (0 se non legato a una partita). */
    public long matchId() { return matchId; }

    /** Id del gioco (es. "ctf"). */
    public String game() { return game; }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method to register listeners; subclasses declare none, so they
     * resolve to this shared list.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
