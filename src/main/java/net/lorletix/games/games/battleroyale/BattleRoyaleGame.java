/*
 * Describes the Battle Royale mode to the core: its identity, arena marker needs, default
 * block-to-marker mapping and stat keys. It builds a new BattleRoyaleMatch for each match, passing
 * along the inherited core and itself.
 */
package net.lorletix.games.games.battleroyale;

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

/** Battle Royale — drop in from above onto a shrinking zone, find gear, last one standing. */
public final class BattleRoyaleGame extends GameMode {

    @Override public String id() { return "battleroyale"; }
    @Override public String displayName() { return "Battle Royale"; }
    @Override public GameCategory category() { return GameCategory.SURVIVAL; }
    @Override public Material icon() { return Material.ELYTRA; }

    @Override
    public ArenaRequirements requirements() {
        // An arena must have exactly one CENTER marker. LOOT_CHEST markers (at least one) and
        // DROP_ZONE markers (any count) are declared with want rather than need.
        return ArenaRequirements.builder()
            .need(MarkerType.CENTER).exactly(1)
            .want(MarkerType.LOOT_CHEST).atLeast(1)
            .want(MarkerType.DROP_ZONE).any()
            .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Map.of rejects duplicate keys when it is created. The text after the colon is a marker
        // parameter: BattleRoyaleMatch fills chests whose parameter is rare from the rare table
        // and all others from the common table.
        return Map.of(
            "BEACON", "CENTER",
            "CHEST", "LOOT_CHEST:common",
            "TRAPPED_CHEST", "LOOT_CHEST:rare",
            "GOLD_BLOCK", "DROP_ZONE"
        );
    }

    /**
     * These keys name the stats the match records; BattleRoyaleMatch writes supply_drops_looted,
     * top_10 and longest_survival.
     */
    @Override public List<String> statKeys() {
        return List.of("best_place", "top_10", "supply_drops_looted", "revives", "longest_survival");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new BattleRoyaleMatch(core, this, arena, world, id);
    }
}
