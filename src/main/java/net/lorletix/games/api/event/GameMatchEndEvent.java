/*
 * Immutable event for a finished match: match and game ids plus arena, outcome and winner as plain
 * strings.
 */
package net.lorletix.games.api.event;

public final class GameMatchEndEvent extends GameEvent {
    private final String arena;
    private final String outcome;
    private final String winner;

    /**
     * No value is checked; each string is stored as given, null included.
     */
    public GameMatchEndEvent(long matchId, String game, String arena, String outcome, String winner) {
        super(matchId, game);
        this.arena = arena;
        this.outcome = outcome;
        this.winner = winner;
    }

    public String arena() { return arena; }
    public String outcome() { return outcome; }
    public String winner() { return winner; }
}
