package net.lorletix.games.game;

/** Stati possibili di una partita. */
public enum MatchState {
    /** In coda, in attesa di giocatori. */
    WAITING(true, false),
    /** Conto alla rovescia di avvio. */
    COUNTDOWN(true, false),
    /** Preparazione in corso. */
    PREPARING(false, true),
    /** Partita in corso. */
    RUNNING(false, true),
    /** Fine partita. */
    ENDING(false, true),
    /** Pulizia dopo la partita. */
    RESETTING(false, false);

    private final boolean joinable;
    private final boolean inProgress;

    MatchState(boolean joinable, boolean inProgress) {
        this.joinable = joinable;
        this.inProgress = inProgress;
    }

    public boolean joinable() { return joinable; }
    public boolean inProgress() { return inProgress; }
    /**
     * This is separate from inProgress. ENDING is both in progress and over. RESETTING is over but
     * neither joinable nor in progress.
     */
    public boolean isOver() { return this == ENDING || this == RESETTING; }
}
