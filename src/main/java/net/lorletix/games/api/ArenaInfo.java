package net.lorletix.games.api;

import java.util.List;

/** Vista stabile di un'arena. */
public record ArenaInfo(
        String id,
        String game,
        String displayName,
        String state,
        int minPlayers,
        int maxPlayers,
        int teamSize,
        int instances,
        List<String> problems
) {
    /** Vero se l'arena può ospitare partite. */
    public boolean playable() {
        // RELOAD_PENDING still counts as playable. The state is matched by exact, case-sensitive
        // name.
        return "READY".equals(state) || "RELOAD_PENDING".equals(state);
    }
}
