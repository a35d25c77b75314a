/*
 * Describes the One in the Chamber mode to the games framework as a free-for-all PvP entry with an
 * arrow icon. It builds a new OitcMatch for each arena, world and id it is given, passing along
 * the inherited core. The requirements, default markers and stat keys are fixed data returned on
 * every call.
 */
package net.lorletix.games.games.oitc;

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

/** One in the Chamber: FFA, bow and a single arrow, kills grant ammo. */
public final class OitcGame extends GameMode {

    @Override public String id() { return "oitc"; }
    @Override public String displayName() { return "One in the Chamber"; }
    @Override public String shortName() { return "OITC"; }
    @Override public GameCategory category() { return GameCategory.PVP; }
    @Override public Material icon() { return Material.ARROW; }
    @Override public boolean freeForAll() { return true; }

    @Override
    public ArenaRequirements requirements() {
        // An arena qualifies only with at least four player spawn markers, and the hint text is
        // attached to that requirement.
        return ArenaRequirements.builder()
                .need(MarkerType.PLAYER_SPAWN).hint("at least four, on a map with plenty of corners").atLeast(4)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Pairs a quartz block with the player spawn marker and a beacon with the centre marker,
        // all as plain names.
        return Map.of("QUARTZ_BLOCK", "PLAYER_SPAWN", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        return List.of("bow_kills", "sword_kills", "arrows_hit", "arrows_missed", "lives_lost");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new OitcMatch(core, this, arena, world, id);
    }
}
