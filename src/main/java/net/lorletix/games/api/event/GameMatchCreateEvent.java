/*
 * Immutable event carrying the match id, game id and arena of a newly created match.
 */
package net.lorletix.games.api.event;

public final class GameMatchCreateEvent extends GameEvent {
    private final String arena;

    public GameMatchCreateEvent(long matchId, String game, String arena) {
        super(matchId, game);
        this.arena = arena;
    }

    public String arena() { return arena; }
}
