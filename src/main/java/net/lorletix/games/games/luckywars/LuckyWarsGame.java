/*
 * Registers the LuckyWars mode with the framework. It supplies the mode's identity, category and
 * menu icon, and the markers an arena must carry. It also gives default block-to-marker mappings,
 * the stat keys the match records, and a factory that builds a LuckyWarsMatch for each arena and
 * world.
 */
package net.lorletix.games.games.luckywars;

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

public final class LuckyWarsGame extends GameMode {

    @Override public String id() { return "luckywars"; }
    @Override public String displayName() { return "LuckyWars"; }
    @Override public GameCategory category() { return GameCategory.WARS; }
    @Override public Material icon() { return Material.YELLOW_TERRACOTTA; }

    @Override
    public ArenaRequirements requirements() {
        // Arena validation needs 2 to 32 team spawns and exactly one center marker. Loot chests
        // are wanted in any number but not required.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).between(2, 32)
                .need(MarkerType.CENTER).exactly(1)
                .want(MarkerType.LOOT_CHEST).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys name block materials and values name marker types, with one carrying an ':island'
        // suffix. Map.of throws on duplicate keys.
        return Map.of(
                "BLUE_WOOL", "TEAM_SPAWN",
                "BEACON", "CENTER",
                "CHEST", "LOOT_CHEST:island",
                "RED_WOOL", "SPECTATOR_SPAWN");
    }

    @Override
    public List<String> statKeys() {
        // These are the three keys LuckyWarsMatch increments: lucky blocks broken, ITEMS drops,
        // and TNT, LIGHTNING and TRAP outcomes.
        return List.of("lucky_broken", "lucky_jackpots", "lucky_traps");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // Passes the inherited core reference so the match can read configs and schematics.
        return new LuckyWarsMatch(core, this, arena, world, id);
    }
}
