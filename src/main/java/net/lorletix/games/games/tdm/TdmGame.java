/*
 * Registers team deathmatch as a PVP game mode. It supplies the id, name and icon for the mode,
 * states which arena markers an arena needs or may carry, maps default block types to marker
 * types, and lists the stat keys its matches record. For each new match it builds a TdmMatch and
 * hands it the shared core.
 */
package net.lorletix.games.games.tdm;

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
 * Team deathmatch.
 *
 * <p>Kills are scored per team; the first team to reach {@code
 * kills-to-win} takes the match.
 */
public final class TdmGame extends GameMode {

    @Override public String id() { return "tdm"; }
    @Override public String displayName() { return "Team Deathmatch"; }
    @Override public GameCategory category() { return GameCategory.PVP; }
    @Override public Material icon() { return Material.IRON_SWORD; }

    @Override
    public ArenaRequirements requirements() {
        // The builder asks for at least two TEAM_SPAWN markers and carries a hint for whoever lays
        // out the arena; NO_BUILD markers are optional and may appear in any number.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).hint("at least two per team, far apart").atLeast(2)
                .want(MarkerType.NO_BUILD).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are material names and values are marker type names, both as plain strings; Map.of
        // gives an immutable map.
        return Map.of("RED_WOOL", "TEAM_SPAWN", "BARRIER", "NO_BUILD", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // team_kills and revenge_kills are the keys TdmMatch passes to stat() when a kill scores.
        return List.of("team_kills", "best_streak", "revenge_kills");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long matchId) {
        return new TdmMatch(core, this, arena, world, matchId);
    }
}
