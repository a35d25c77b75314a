/*
 * Describes the parkour game mode to the framework: its fixed id, display name, creative category,
 * feather icon and free-for-all flag, the arena markers it needs, its default block-to-marker
 * mapping and stat keys, and a factory that builds a ParkourMatch for each arena, world and match
 * id.
 */
package net.lorletix.games.games.parkour;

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

/** Solo/race timed parcours. */
public final class ParkourGame extends GameMode {

    @Override public String id() { return "parkour"; }
    @Override public String displayName() { return "Parkour"; }
    @Override public GameCategory category() { return GameCategory.CREATIVE; }
    @Override public Material icon() { return Material.FEATHER; }
    @Override public boolean freeForAll() { return true; }

    @Override
    public ArenaRequirements requirements() {
        // An arena qualifies only with exactly one START and exactly one FINISH marker; CHECKPOINT
        // markers are optional and may be any number.
        return ArenaRequirements.builder()
                .need(MarkerType.START).exactly(1)
                .need(MarkerType.FINISH).exactly(1)
                .want(MarkerType.CHECKPOINT).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values are marker type names, so an emerald block maps
        // to START.
        return Map.of("EMERALD_BLOCK", "START", "LIGHT_BLUE_WOOL", "CHECKPOINT", "GOLD_BLOCK", "FINISH");
    }

    @Override
    public List<String> statKeys() {
        return List.of("parkour_completed", "best_time", "checkpoints_reached", "falls", "map_records");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new ParkourMatch(core, this, arena, world, id);
    }
}
