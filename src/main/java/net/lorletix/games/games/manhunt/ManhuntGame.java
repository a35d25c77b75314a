/*
 * Registers the Manhunt mode. It supplies identity and icon, a requirement of at least two team
 * spawns, and default block mappings for the RUNNER and HUNTERS spawns and the centre. It also
 * lists the stat keys and provides a factory that builds a ManhuntMatch per arena and world.
 */
package net.lorletix.games.games.manhunt;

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

public final class ManhuntGame extends GameMode {

    @Override public String id() { return "manhunt"; }
    @Override public String displayName() { return "Manhunt"; }
    @Override public GameCategory category() { return GameCategory.SURVIVAL; }
    @Override public Material icon() { return Material.COMPASS; }

    @Override
    public ArenaRequirements requirements() {
        // Only team spawns are checked; the CENTER mapping is not required.
        return ArenaRequirements.builder().need(MarkerType.TEAM_SPAWN).atLeast(2).build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        return Map.of(
                "LIME_WOOL", "TEAM_SPAWN:RUNNER",
                "RED_WOOL", "TEAM_SPAWN:HUNTERS",
                "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // time_as_runner grows by one per second while a runner is alive after release.
        return List.of("runner_wins", "hunter_wins", "time_as_runner", "escapes", "compass_kills");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // Passes the inherited core reference into the match.
        return new ManhuntMatch(core, this, arena, world, id);
    }
}
