package net.lorletix.games.games.koth;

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
 * <b>King of the Hill</b> - two or more teams fight for control of one or more hills; control
 * grinds out points until the leader hits the cap.
 *
 * <p><b>Layout:</b> one or more {@code CAPTURE_POINT} markers define the hill. Each point is a
 * cylinder (configurable radius and height) centred on the marker. Any team may capture.
 */
public final class KothGame extends GameMode {

    @Override public String id() { return "koth"; }
    @Override public String displayName() { return "King of the Hill"; }
    @Override public GameCategory category() { return GameCategory.PVP; }
    @Override public Material icon() { return Material.BEACON; }

    @Override
    public ArenaRequirements requirements() {
        // Needs at least two team spawns and at least one capture point.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).atLeast(2)
                .need(MarkerType.CAPTURE_POINT).hint("a beacon in the middle of the hill").atLeast(1)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Every team spawn is placed with the same block; the keys must stay unique.
        return Map.of(
                "RED_WOOL", "TEAM_SPAWN",
                "BEACON", "CAPTURE_POINT");
    }

    @Override
    public List<String> statKeys() {
        // All four keys are written by KothMatch through stat(); they must stay identical to those
        // calls.
        return List.of("hills_captured", "time_on_hill", "capture_kills", "points_earned");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // A new match is built per call with the given id.
        return new KothMatch(core, this, arena, world, id);
    }
}
