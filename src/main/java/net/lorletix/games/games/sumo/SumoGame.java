/*
 * Registers the sumo mode: its id, display name, PvP category and slime block icon, the arena
 * markers it needs, default block-to-marker mappings, the stats it reports, and a factory that
 * builds a SumoMatch for each started match.
 */
package net.lorletix.games.games.sumo;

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

/** Sumo: push opponents off the platform. */
public final class SumoGame extends GameMode {

    @Override public String         id()            { return "sumo"; }
    @Override public String         displayName()   { return "Sumo"; }
    @Override public GameCategory   category()      { return GameCategory.PVP; }
    @Override public Material       icon()          { return Material.SLIME_BLOCK; }

    @Override
    public ArenaRequirements requirements() {
        // Requires at least two team spawn markers; the centre marker is requested through want
        // rather than need.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN)
                .atLeast(2)
                .want(MarkerType.CENTER)
                .any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values are marker type names: quartz maps to team
        // spawns and beacon to the centre.
        return Map.of("QUARTZ_BLOCK", "TEAM_SPAWN", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // sumo_wins, rounds_won, pushes and falls are the keys that SumoMatch records through
        // stat.
        return List.of("sumo_wins", "rounds_won", "pushes", "falls", "best_streak");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // core is inherited from GameMode; each call builds a fresh match bound to the given
        // arena, world and id.
        return new SumoMatch(core, this, arena, world, id);
    }
}
