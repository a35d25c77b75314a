/*
 * Registers Block Party as a free-for-all arcade mode with a jukebox icon and creates a
 * BlockPartyMatch for each game. The arena must provide at least one player spawn and exactly two
 * floor markers. The match reads those two markers as opposite corners of the dance floor. By
 * default quartz blocks mark spawns and white wool marks the floor corners.
 */
package net.lorletix.games.games.blockparty;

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

/** Block Party: stand on the called colour, or fall with the floor. */
public final class BlockPartyGame extends GameMode {

    @Override
    public String id() {
        return "blockparty";
    }

    @Override
    public String displayName() {
        return "Block Party";
    }

    @Override
    public GameCategory category() {
        return GameCategory.ARCADE;
    }

    @Override
    public Material icon() {
        return Material.JUKEBOX;
    }

    @Override
    public boolean freeForAll() {
        return true;
    }

    @Override
    public ArenaRequirements requirements() {
        // between(2, 2) applies to the PARTY_FLOOR requirement just above it, so an arena needs
        // exactly two floor markers, which the match turns into one cuboid.
        return ArenaRequirements.builder()
                .need(MarkerType.PLAYER_SPAWN).atLeast(1)
                .need(MarkerType.PARTY_FLOOR).hint("two white wool blocks at the corners of the floor")
                .between(2, 2)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        return Map.of("QUARTZ_BLOCK", "PLAYER_SPAWN", "WHITE_WOOL", "PARTY_FLOOR");
    }

    @Override
    public List<String> statKeys() {
        // rounds_survived is added through stat(...) each round, and best_round goes through
        // core.stats().recordBest when a player falls out.
        return List.of("rounds_survived", "best_round", "blockparty_wins", "powerups_used");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new BlockPartyMatch(core, this, arena, world, id);
    }
}
