/*
 * Registers the race mode. It names the mode, states which markers an arena must have, and maps
 * block types to those markers by default. It also lists the stat keys the race records and builds
 * a RaceMatch for each new game.
 */
package net.lorletix.games.games.race;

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
 * Racing across numbered checkpoints to the finish, on foot or in a vehicle.
 */
public final class RaceGame extends GameMode {

    @Override public String id() { return "race"; }
    @Override public String displayName() { return "Race"; }
    @Override public GameCategory category() { return GameCategory.ARCADE; }
    @Override public Material icon() { return Material.MINECART; }
    @Override public boolean freeForAll() { return true; }

    @Override
    public ArenaRequirements requirements() {
        // At least two starts, at least two checkpoints and exactly one finish. RaceMatch orders
        // checkpoints by their first numeric parameter, which is why the hint asks for numbered
        // checkpoints.
        return ArenaRequirements.builder()
                .need(MarkerType.START).atLeast(2)
                .need(MarkerType.CHECKPOINT).hint("numbered: CHECKPOINT:1, CHECKPOINT:2, ...").atLeast(2)
                .need(MarkerType.FINISH).exactly(1)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values are marker types: emerald for starts, light
        // blue wool for checkpoints and gold for the finish.
        return Map.of(
                "EMERALD_BLOCK", "START",
                "LIGHT_BLUE_WOOL", "CHECKPOINT",
                "GOLD_BLOCK", "FINISH");
    }

    @Override
    public List<String> statKeys() {
        // Names the per-player stats that RaceMatch updates through stat and recordBest.
        return List.of("races_won", "podiums", "best_lap", "best_time", "checkpoints_reached");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new RaceMatch(core, this, arena, world, id);
    }
}
