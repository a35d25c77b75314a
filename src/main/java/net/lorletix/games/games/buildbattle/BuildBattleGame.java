/*
 * Registers Build Battle as a creative game mode. It gives the mode its name, category and icon,
 * and requires at least two plot markers. It supplies default block-to-marker mappings, lists the
 * stat keys a match records, and builds a BuildBattleMatch for each new match.
 */
package net.lorletix.games.games.buildbattle;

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

public final class BuildBattleGame extends GameMode {

    @Override public String id() { return "buildbattle"; }
    @Override public String displayName() { return "Build Battle"; }
    @Override public GameCategory category() { return GameCategory.CREATIVE; }
    @Override public Material icon() { return Material.BRICKS; }

    /**
     * Each plot marker becomes one player's plot. Players beyond the number of plots get none, so
     * the minimum of two allows at least two builders.
     */
    @Override public ArenaRequirements requirements() {
        return ArenaRequirements.builder()
                .need(MarkerType.PLOT).hint("one lime wool block in the middle of each plot")
                .atLeast(2)
                .build();
    }

    /**
     * Lime wool marks a plot and a beacon marks a CENTER marker, which the requirements do not
     * demand.
     */
    @Override public Map<String, String> defaultMarkers() {
        return Map.of("LIME_WOOL", "PLOT", "BEACON", "CENTER");
    }

    /**
     * Each key here is one that BuildBattleMatch records through stat().
     */
    @Override public List<String> statKeys() {
        return List.of("builds_completed", "first_places", "votes_received", "average_score", "themes_built");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new BuildBattleMatch(core, this, arena, world, id);
    }
}
