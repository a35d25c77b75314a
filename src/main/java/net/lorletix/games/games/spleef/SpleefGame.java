/*
 * Registers the spleef mode: its id, display name, arcade category, iron shovel icon and
 * free-for-all flag, the arena markers it needs, default block-to-marker mappings, the stats it
 * reports, and a factory that builds a SpleefMatch for each started match.
 */
package net.lorletix.games.games.spleef;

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

/** Spleef: break the floor under opponents, eliminate on fall. */
public final class SpleefGame extends GameMode {

    @Override public String         id()            { return "spleef"; }
    @Override public String         displayName()   { return "Spleef"; }
    @Override public GameCategory   category()      { return GameCategory.ARCADE; }
    @Override public Material       icon()          { return Material.IRON_SHOVEL; }
    @Override public boolean        freeForAll()    { return true; }

    @Override
    public ArenaRequirements requirements() {
        // An arena qualifies only when it has at least two player spawn markers.
        return ArenaRequirements.builder()
                .need(MarkerType.PLAYER_SPAWN)
                .atLeast(2)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values are marker type names: quartz maps to player
        // spawns and beacon to the centre.
        return Map.of("QUARTZ_BLOCK", "PLAYER_SPAWN", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // These are the keys SpleefMatch records through stat and recordBest.
        return List.of("blocks_dug", "spleef_wins", "longest_survival", "direct_hits");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // core is inherited from GameMode; each call builds a fresh match bound to the given
        // arena, world and id.
        return new SpleefMatch(core, this, arena, world, id);
    }
}
