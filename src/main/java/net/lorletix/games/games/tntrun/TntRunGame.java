package net.lorletix.games.games.tntrun;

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
 * TNT Run — parted floors, panicked feet and a shrinking field of play.
 *
 * <p>The whole mechanic lives in the match: blocks that players stand on start a
 * {@code floor.fall-delay} countdown and then collapse, so the floor behind the
 * frontrunners turns to nothing. The last one standing wins.
 */
public final class TntRunGame extends GameMode {

    @Override public String id() { return "tntrun"; }
    @Override public String displayName() { return "TNT Run"; }
    @Override public GameCategory category() { return GameCategory.ARCADE; }
    @Override public Material icon() { return Material.TNT; }
    @Override public boolean freeForAll() { return true; }

    @Override
    public ArenaRequirements requirements() {
        return ArenaRequirements.builder()
                .need(MarkerType.PLAYER_SPAWN).atLeast(1)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        return Map.of("QUARTZ_BLOCK", "PLAYER_SPAWN", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        return List.of("longest_survival", "blocks_destroyed", "tntrun_wins");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long matchId) {
        return new TntRunMatch(core, this, arena, world, matchId);
    }
}
