package net.lorletix.games.games.woolwars;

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
 * "Wool Wars" PvP: every team has a cuboid to fill with its own wool
 * while enemies break it back. Fill the own cuboid to win a round; rounds
 * are best-of-N.
 *
 * <p>Map markers:
 * <ul>
 *   <li>{@code TEAM_SPAWN} - respawn / round-start spot.</li>
 *   <li>{@code WOOL_AREA} + parameter - corner markers of the team's wool
 *       cuboid (two markers per team).</li>
 * </ul>
 * {@code WOOL_AREA} markers without a parameter are paired up in team order.
 */
public final class WoolWarsGame extends GameMode {

    @Override public String id() { return "woolwars"; }
    @Override public String displayName() { return "Wool Wars"; }
    @Override public GameCategory category() { return GameCategory.WARS; }
    @Override public Material icon() { return Material.WHITE_WOOL; }

    @Override
    public ArenaRequirements requirements() {
        // Needs at least two team spawns and two WOOL_AREA corners. Two corners cover only one
        // team's cuboid, so each further team needs two more.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).atLeast(2)
                .need(MarkerType.WOOL_AREA).hint("two white wool blocks at the corners of each team's area")
                    .atLeast(2)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // CENTER is not required here, but a beacon still maps to it.
        return Map.of("RED_WOOL", "TEAM_SPAWN", "WHITE_WOOL", "WOOL_AREA", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // Stat keys this mode reports, each one written by the match as wool is placed or broken,
        // rounds are won and power-ups are used.
        return List.of("wool_placed", "wool_broken", "rounds_won", "powerups_used");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new WoolWarsMatch(core, this, arena, world, id);
    }
}
