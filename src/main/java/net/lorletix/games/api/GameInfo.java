package net.lorletix.games.api;

// ---------------------------------------------------------------------------
// Viste stabili (record di sola lettura).
// ---------------------------------------------------------------------------

/** Vista stabile di un gioco registrato. */
public record GameInfo(
        String id,
        String displayName,
        String category,
        String icon,
        int arenas,
        int openMatches,
        int playersOnline,
        boolean enabled
) {
}
