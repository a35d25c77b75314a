package net.lorletix.games.games.kitpvp;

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
 * <b>KitPvP</b> - free-for-all respawn-on-death arena combat with streak rewards.
 *
 * <p><b>Spawning:</b> a respawning game needs <em>many</em> {@code PLAYER_SPAWN} markers (at
 * least 2; place them widely) so {@code KitPvpMatch#spawnFor} can put each respawn as far from live
 * opponents as possible; {@code NO_BUILD} regions are optional polish.
 *
 * <p><b>Win rule:</b> highest kills when the clock runs out, unless a {@code kills-to-win} target
 * is set in the config.
 */
public final class KitPvpGame extends GameMode {

    @Override public String id() { return "kitpvp"; }
    @Override public String displayName() { return "KitPvP"; }
    @Override public GameCategory category() { return GameCategory.PVP; }
    @Override public Material icon() { return Material.DIAMOND_SWORD; }
    @Override public boolean freeForAll() { return true; }

    @Override
    public ArenaRequirements requirements() {
        // Spawning needs at least two PLAYER_SPAWN markers; NO_BUILD regions are optional, and any
        // number is accepted.
        return ArenaRequirements.builder()
                .need(MarkerType.PLAYER_SPAWN).hint("several scattered points: you respawn away from enemies").atLeast(2)
                .want(MarkerType.NO_BUILD).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Maps a block material name to the marker type it places. Map.of throws on duplicate
        // keys, so each block can stand for only one marker type.
        return Map.of(
                "QUARTZ_BLOCK", "PLAYER_SPAWN",
                "BARRIER", "NO_BUILD",
                "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() { return List.of("best_streak", "shutdowns", "damage_dealt"); }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // A new match is built on every call and gets the caller's match id.
        return new KitPvpMatch(core, this, arena, world, id);
    }
}
