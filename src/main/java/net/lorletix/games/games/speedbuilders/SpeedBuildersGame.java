/*
 * Defines the Speed Builders mode for the games framework. It gives its fixed identity values, the
 * arena markers it needs, the default block-to-marker mappings and the stat keys it records.
 * createMatch passes the shared core, this mode and the arena, world and id to a new
 * SpeedBuildersMatch, which runs the rounds.
 */
package net.lorletix.games.games.speedbuilders;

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

public final class SpeedBuildersGame extends GameMode {

    @Override public String id() { return "speedbuilders"; }
    @Override public String displayName() { return "Speed Builders"; }
    @Override public GameCategory category() { return GameCategory.CREATIVE; }
    @Override public Material icon() { return Material.SCAFFOLDING; }

    @Override
    public ArenaRequirements requirements() {
        // An arena qualifies only with at least two PLOT markers and exactly one PREVIEW marker.
        // The match pairs players with plots in list order, so a plot count below the player count
        // leaves some players without a plot.
        return ArenaRequirements.builder()
                .need(MarkerType.PLOT).atLeast(2)
                .need(MarkerType.PREVIEW).hint("where the build to copy appears").exactly(1)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values are marker type names; CENTER is mapped here
        // but is not among the requirements above.
        return Map.of("LIME_WOOL", "PLOT", "WHITE_WOOL", "PREVIEW", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // These keys match the strings SpeedBuildersMatch passes to stat().
        return List.of("rounds_survived", "perfect_builds", "blocks_correct", "blocks_wrong", "speedbuilders_wins");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long matchId) {
        return new SpeedBuildersMatch(core, this, arena, world, matchId);
    }
}
