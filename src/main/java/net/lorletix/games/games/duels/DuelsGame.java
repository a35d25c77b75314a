/*
 * Describes the duels game mode to the framework: its identity and icon in the PVP category, a
 * requirement of at least two TEAM_SPAWN markers, default marker materials and the stat keys it
 * reports. It also builds a DuelsMatch per arena and world; round counts, modes and kits are read
 * from game settings by that match, not here.
 */
package net.lorletix.games.games.duels;

import java.util.List;
import java.util.Map;

import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.ArenaRequirements;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.game.GameCategory;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;

import org.bukkit.Material;

/**
 * Duels with a configured mode, best-of rounds and per-mode kits.
 */
public final class DuelsGame extends GameMode {

    @Override public String id() { return "duels"; }
    @Override public String displayName() { return "Duels"; }
    @Override public GameCategory category() { return GameCategory.PVP; }
    @Override public Material icon() { return Material.NETHERITE_SWORD; }

    @Override
    public ArenaRequirements requirements() {
        // Two team spawns are the minimum, one for each side of the duel.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).hint("two points, one per side").atLeast(2)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        return Map.of("QUARTZ_BLOCK", "TEAM_SPAWN", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // DuelsMatch.checkWin writes duels_won, duels_lost and best_win_streak, and it also writes
        // per-mode duels_won_ keys that are not listed here.
        return List.of("duels_won", "duels_lost", "win_streak", "best_win_streak");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // Each call yields a separate match with its own round counters.
        return new DuelsMatch(core, this, arena, world, id);
    }
}
