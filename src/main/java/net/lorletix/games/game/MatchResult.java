package net.lorletix.games.game;

import java.util.List;

import net.lorletix.games.game.team.MatchTeam;

/** Esito di una partita. */
public record MatchResult(
        Outcome outcome,
        MatchTeam winningTeam,
        List<MatchPlayer> winners,
        String reason
) {

    public enum Outcome {
        /** V'è un vincitore (giocatore singolo o squadra). */
        WIN,
        /** Pareggio: nessun vincitore. */
        DRAW,
        /** A tempo scaduto senza un vincitore netto. */
        TIMEOUT,
        /** Interrotta. */
        ABORTED
    }

    public static MatchResult teamWin(MatchTeam team) {
        // Members are copied at call time, so later team changes don't alter the winners list.
        return new MatchResult(Outcome.WIN, team, List.copyOf(team.members()), null);
    }

    public static MatchResult playerWin(MatchPlayer player) {
        // winningTeam is the player's team and may be null.
        return new MatchResult(Outcome.WIN, player.team(), List.of(player), null);
    }

    public static MatchResult playersWin(List<MatchPlayer> winners) {
        return new MatchResult(Outcome.WIN, null, List.copyOf(winners), null);
    }

    public static MatchResult draw(String reason) {
        return new MatchResult(Outcome.DRAW, null, List.of(), reason);
    }

    public static MatchResult timeout() {
        return new MatchResult(Outcome.TIMEOUT, null, List.of(), "time up");
    }

    public static MatchResult aborted(String reason) {
        return new MatchResult(Outcome.ABORTED, null, List.of(), reason);
    }

    public boolean hasWinner() {
        // A WIN built from an empty list and no team reports no winner.
        return outcome == Outcome.WIN && (winningTeam != null || !winners.isEmpty());
    }

    /** Il giocatore è tra i vincitori di questo risultato? */
    public boolean won(MatchPlayer player) {
        if (outcome != Outcome.WIN) return false;
        // Compares against the player's current team by identity, so membership at call time
        // decides.
        if (winningTeam != null && player.team() == winningTeam) return true;
        return winners.contains(player);
    }

    /** Nome del vincitore per annunci (squadra o giocatore). */
    public String winnerName() {
        // A team name takes precedence over the list. At most three names are shown: five winners
        // give "A, B, C, ...".
        if (winningTeam != null) return winningTeam.displayName();
        if (winners.size() == 1) return winners.get(0).name();
        if (winners.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(3, winners.size()); i++) {
            if (i > 0) sb.append(", ");
            sb.append(winners.get(i).name());
        }
        if (winners.size() > 3) sb.append(", ...");
        return sb.toString();
    }

    /**
     * DRAW and TIMEOUT still count.
     */
    public boolean countsForStats() {
        // Le partite abortite non alterano le statistiche.
        return outcome != Outcome.ABORTED;
    }
}
