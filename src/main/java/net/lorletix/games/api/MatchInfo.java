package net.lorletix.games.api;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/** Vista stabile di una partita attiva. */
public record MatchInfo(
        long id,
        String game,
        String arena,
        String state,
        int players,
        int max,
        int alive,
        int spectators,
        Duration elapsed,
        Duration remaining,
        List<TeamInfo> teams,
        List<UUID> participants
) {
    /** Squadra di una partita. */
    public record TeamInfo(
            String id,
            String displayName,
            String color,
            int size,
            int alive,
            int score,
            boolean eliminated
    ) {
    }

    /** Vero se la partita è ancora in corso. */
    public boolean inProgress() {
        // PREPARING counts as in progress, so a match is in progress before it actually runs.
        return "RUNNING".equals(state) || "PREPARING".equals(state);
    }

    /** Vero se è possibile accedere. */
    public boolean joinable() {
        // A match is joinable only before it starts and while below capacity. When players equals
        // max, the match is full.
        return ("WAITING".equals(state) || "COUNTDOWN".equals(state)) && players < max;
    }
}
