/*
 * Describes the Paintball mode to the games framework as a PvP game with a snowball icon. It
 * creates a PaintballMatch for each arena, world and id it is given. Unlike OitcGame it overrides
 * neither shortName nor freeForAll, so both come from GameMode.
 */
package net.lorletix.games.games.paintball;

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

public final class PaintballGame extends GameMode {

    @Override public String id() { return "paintball"; }
    @Override public String displayName() { return "Paintball"; }
    @Override public GameCategory category() { return GameCategory.PVP; }
    @Override public Material icon() { return Material.SNOWBALL; }

    @Override
    public ArenaRequirements requirements() {
        // An arena needs at least two team spawns; ammo stations are also listed, with any count
        // allowed.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).atLeast(2)
                .want(MarkerType.AMMO_STATION).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Red wool marks team spawns, dispensers mark ammo stations and a beacon marks the centre.
        return Map.of("RED_WOOL", "TEAM_SPAWN", "DISPENSER", "AMMO_STATION", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        return List.of("paintball_hits", "paintball_misses", "accuracy", "splats");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new PaintballMatch(core, this, arena, world, id);
    }
}
