/*
 * Registers the SkyWars mode. It names the mode and states which markers an arena needs or may
 * have. Its default block mapping puts "island" or "middle" after the colon of the loot chest
 * markers, and SkyWarsMatch uses that part to pick a loot table. It also lists the stat keys and
 * builds a SkyWarsMatch for each game.
 */
package net.lorletix.games.games.skywars;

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
 * Island battle with loot chests on the islands and in the middle, cages around the
 * spawns and chest refills.
 */
public final class SkyWarsGame extends GameMode {

    @Override public String id() { return "skywars"; }
    @Override public String displayName() { return "SkyWars"; }
    @Override public GameCategory category() { return GameCategory.WARS; }
    @Override public Material icon() { return Material.END_STONE; }

    @Override
    public ArenaRequirements requirements() {
        // Needs 2 to 64 team spawns and exactly one center. Loot chests and spectator spawns are
        // optional and may appear any number of times.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).hint("one blue wool block per island").between(2, 64)
                .need(MarkerType.CENTER).hint("taken from the layout when missing").exactly(1)
                .want(MarkerType.LOOT_CHEST).hint("normal chests on the islands, trapped chests in the middle").any()
                .want(MarkerType.SPECTATOR_SPAWN).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Plain chests become island loot markers and trapped chests become middle loot markers.
        // SkyWarsMatch lowercases that parameter and looks it up as a loot table name.
        return Map.of(
                "BLUE_WOOL", "TEAM_SPAWN",
                "BEACON", "CENTER",
                "CHEST", "LOOT_CHEST:island",
                "TRAPPED_CHEST", "LOOT_CHEST:middle",
                "RED_WOOL", "SPECTATOR_SPAWN");
    }

    @Override
    public List<String> statKeys() {
        // chests_opened, void_kills and blocks_placed are the names SkyWarsMatch passes to stat.
        return List.of("chests_opened", "void_kills", "arrows_hit", "blocks_placed");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new SkyWarsMatch(core, this, arena, world, id);
    }
}
