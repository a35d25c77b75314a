package net.lorletix.games.games.gungame;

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
 * GunGame – kill with the weapon-ladder to upgrade. Reach the top and win.
 *
 * <p>id {@code gungame}. World markers: {@code PLAYER_SPAWN} (min 4); by default
 * quartz blocks mark player spawns and a beacon marks the {@code CENTER}.</p>
 */
public final class GunGameGame extends GameMode {

    @Override public String id() { return "gungame"; }
    @Override public String displayName() { return "Gun Game"; }
    @Override public GameCategory category() { return GameCategory.PVP; }
    @Override public Material icon() { return Material.CROSSBOW; }
    @Override public boolean freeForAll() { return true; }
    @Override public ArenaRequirements requirements() {
        // Arenas with fewer than four PLAYER_SPAWN markers fail this requirement check.
        return ArenaRequirements.builder().need(MarkerType.PLAYER_SPAWN).atLeast(4).build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values are marker types. Map.of rejects duplicate
        // keys, so each block type maps to exactly one marker.
        return Map.of("QUARTZ_BLOCK", "PLAYER_SPAWN", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        return List.of("levels_reached", "best_level", "gungame_wins", "final_level_kills");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long matchId) {
        // core is the field inherited from GameMode. Each match gets its own ladder, loaded in
        // onPrepare.
        return new GunGameMatch(core, this, arena, world, matchId);
    }
}
