package net.lorletix.games.api.event;

/** Fase/slot cambiato. Aggancia inizio e fine partita. */
public final class GameMatchStateEvent extends GameEvent {
    private final String from;
    private final String to;

    /**
     * started() and ended() compare the target state by literal name, so renaming RUNNING or
     * ENDING breaks them silently. A null target gives false.
     */
    public GameMatchStateEvent(long matchId, String game, String from, String to) {
        super(matchId, game);
        this.from = from;
        this.to = to;
    }

    public String from() { return from; }
    public String to() { return to; }

    /** Vero quando la partita inizia vera (in gioco). */
    public boolean started() { return "RUNNING".equals(to); }

    /** Vero quando la partita sta finendo. */
    public boolean ended() { return "ENDING".equals(to); }
}
