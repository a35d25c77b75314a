/*
 * Declares the quake game mode: id, display name, PVP category, iron hoe icon and free-for-all
 * flag, an arena rule of at least four PLAYER_SPAWN markers with optional POWERUP markers, default
 * block-to-marker mappings, the stat keys it reports, and a factory creating a QuakeMatch per
 * arena, world and id.
 */
package net.lorletix.games.games.quake;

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

/** Fast PVP arena deathmatch with a hitscan "railgun". */
public final class QuakeGame extends GameMode {

    @Override public String id() { return "quake"; }
    @Override public String displayName() { return "Quake"; }
    @Override public GameCategory category() { return GameCategory.PVP; }
    @Override public Material icon() { return Material.IRON_HOE; }
    @Override public boolean freeForAll() { return true; }

    @Override
    public ArenaRequirements requirements() {
        return ArenaRequirements.builder()
                .need(MarkerType.PLAYER_SPAWN).atLeast(4)
                .want(MarkerType.POWERUP).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values marker type names; BEACON maps to CENTER, a
        // type the requirements do not list.
        return Map.of("QUARTZ_BLOCK", "PLAYER_SPAWN", "GOLD_BLOCK", "POWERUP", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        return List.of("railgun_kills", "accuracy", "multi_kills", "powerups_taken");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new QuakeMatch(core, this, arena, world, id);
    }
}
